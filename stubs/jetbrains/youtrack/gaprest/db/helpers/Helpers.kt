/*
 * Stand-in for the host's DTO links: bound DTOs read and write the entity's link of the same name.
 */
package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.gaprest.db.util.wrap
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

fun <T : DatabaseEntity> directed(type: KClass<T>) = object : ReadWriteProperty<Entity, T?> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Entity, property: KProperty<*>) = (thisRef as DatabaseEntity).run {
        if (bound()) entity.getLink(property.name)?.let { type.java.wrap(it) } else given[property.name] as T?
    }

    override fun setValue(thisRef: Entity, property: KProperty<*>, value: T?) = (thisRef as DatabaseEntity).run {
        if (bound()) entity.setLink(property.name, value?.entity) else given[property.name] = value
    }
}

fun <T : EnumXdEntity> directed_enum(type: KClass<T>) = directed(type)
