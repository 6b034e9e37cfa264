/*
 * Stand-in for the host's REST entity framework: DTO entities, their security and copying
 * plain values between them.
 */
package jetbrains.gap.resource

import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.isSubclassOf

interface Entity

interface Secured {
    fun canAccess(): Boolean
    fun canUpdate(): Boolean
}

/** Keeps what the current user may read. */
val rootSecurityFilter: (Entity) -> Boolean = { (it as? Secured)?.canAccess() ?: true }

/**
 * Copies the value the other side provides; entity-valued properties are left to applyLink or
 * the caller.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Entity> T.apply(that: Entity, prop: KMutableProperty1<T, out Any?>) {
    if (that is DatabaseEntity && that.provides(prop) && !(prop.returnType.classifier as KClass<*>).isSubclassOf(Entity::class)) {
        (prop as KMutableProperty1<T, Any?>).set(this, prop.get(that as T))
    }
}
