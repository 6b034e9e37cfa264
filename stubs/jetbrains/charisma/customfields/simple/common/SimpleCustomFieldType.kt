/*
 * Stand-in for the host's simple custom field type: the issue keeps the value itself.
 */
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.persistence.CustomFieldType
import jetbrains.charisma.customfields.persistence.valueKey
import jetbrains.exodus.entitystore.Entity

open class SimpleCustomFieldType<T, V> : CustomFieldType() {
    fun setValue(issue: Entity, prototype: Entity, value: V) = issue.setProperty(prototype.valueKey, value)
}
