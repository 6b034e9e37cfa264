/*
 * Stand-in for the host's project custom fields: a prototype names the field and its type, a
 * project field attaches it to a project, and an issue keeps its values under the field's name.
 */
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

abstract class CustomFieldType

/** The name under which an issue keeps the values of the field. */
internal val Entity.valueKey get() = "field:" + getProperty("name")

class XdCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdCustomFieldPrototype>("CustomFieldPrototype", LegacyStoreContainer)

    var name by xdStringProp()

    /** "bundle" or "string". */
    var typeName by xdStringProp()

    val type: CustomFieldType
        get() = if (typeName == "bundle") BundleCustomFieldType() else SimpleCustomFieldType<String, Any>()

    fun getValues(issue: XdIssue): List<Any> = if (type is BundleCustomFieldType) {
        issue.entity.getLinks(entity.valueKey).map { it.toXd<XdField>() }
    } else {
        listOfNotNull(issue.entity.getProperty(entity.valueKey))
    }

    fun setValue(issue: XdIssue, value: XdField) = setValues(issue, listOf(value))

    fun setValues(issue: XdIssue, values: List<XdField>) {
        issue.entity.setLink(entity.valueKey, null)
        values.forEach { issue.entity.addLink(entity.valueKey, it.entity) }
    }
}

open class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectCustomField>("ProjectCustomField", LegacyStoreContainer)

    var prototype by xdLink1(XdCustomFieldPrototype)

    fun createValueFromString(value: String): Any = value
}

fun getProjectCustomField(project: XdProject, name: String): XdProjectCustomField? =
    project.fields.asSequence().firstOrNull { it.prototype.name == name }
