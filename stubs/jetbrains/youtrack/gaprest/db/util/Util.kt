/*
 * Stand-in for the host's DTOs of typed entities and of enum entities, and their lookup.
 */
package jetbrains.youtrack.gaprest.db.util

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KMutableProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

abstract class XdDatabaseEntity : DatabaseEntity() {
    abstract val xdEntity: XdEntity

    open fun updateFrom(that: Entity) {}
}

abstract class EnumXdEntity : XdDatabaseEntity() {
    var name by string()
}

/** A new DTO of this class bound to the entity. */
internal fun <T : DatabaseEntity> Class<T>.wrap(entity: jetbrains.exodus.entitystore.Entity): T =
    getDeclaredConstructor().newInstance().also { it.entity = entity }

/** The stored entity this DTO refers to, by id, or an enum value by name. */
fun <T : DatabaseEntity> T.find(): T? {
    val found = id?.let { LegacyStoreContainer.store.getEntity(it) } ?: (this as? EnumXdEntity)?.name?.let { name ->
        val type = javaClass.getMethod("getXdEntity").returnType.getField("Companion").get(null) as XdEntityType<*>
        type.entityIterable.firstOrNull { it.getProperty("name") == name }
    }
    return found?.let { javaClass.wrap(it) }
}

/** Sets the link to the stored entity the other side provides. */
@Suppress("UNCHECKED_CAST")
fun <T : XdDatabaseEntity, V : DatabaseEntity?> T.applyLink(that: Entity, prop: KMutableProperty1<T, V>) {
    if (that is DatabaseEntity && that.provides(prop)) {
        prop.set(this, prop.get(that as T)?.find() as V)
    }
}

infix fun DatabaseEntity.eq(value: XdEntity) = entity == value.entity
