/*
 * Stand-in for the host's bundles and their elements.
 */
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdStringProp

class XdField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdField>("Field", LegacyStoreContainer)

    var name by xdStringProp()
}

class XdFieldBundle(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdFieldBundle>("FieldBundle", LegacyStoreContainer)

    val children by xdLink0_N(XdField)

    fun findElement(name: String) = children.filter { it.name eq name }.firstOrNull()

    fun createElement(name: String) = XdField.new { this.name = name }.also { children.add(it) }
}
