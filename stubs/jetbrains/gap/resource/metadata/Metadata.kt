/*
 * Stand-in for the host's DTO property metadata: bound DTOs read and write the entity's property
 * of the same name, others keep what they are given.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

private class Value<V>(private val default: V) : ReadWriteProperty<Entity, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Entity, property: KProperty<*>) = (thisRef as DatabaseEntity).run {
        if (bound()) entity.getProperty(property.name) else given[property.name]
    } as V? ?: default

    override fun setValue(thisRef: Entity, property: KProperty<*>, value: V) = (thisRef as DatabaseEntity).run {
        if (bound()) entity.setProperty(property.name, value) else given[property.name] = value
    }
}

fun string(): ReadWriteProperty<Entity, String?> = Value(null)

fun boolean(): ReadWriteProperty<Entity, Boolean> = Value(false)
