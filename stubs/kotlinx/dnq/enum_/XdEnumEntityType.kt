/*
 * Stand-in for the entity store library's enum entity types: each field is a stored entity named
 * after it, there from the type's first use, even when the request that first uses it is rolled back.
 */
package kotlinx.dnq.enum_

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlinx.dnq.StoreContainer
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.query.asSequence

abstract class XdEnumEntityType<T : XdEnumEntity>(entityType: String, storeContainer: StoreContainer) :
        XdEntityType<T>(entityType, storeContainer) {

    fun enumField(init: T.() -> Unit) = PropertyDelegateProvider<Any, ReadOnlyProperty<Any, T>> { _, property ->
        val value = storeContainer.store.transactional {
            asSequence().firstOrNull { it.name == property.name } ?: new {
                entity.setProperty("name", property.name)
                init()
            }.also { storeContainer.store.keep(it.entity) }
        }
        ReadOnlyProperty { _, _ -> value }
    }
}
