/*
 * Stand-in for the host's bundle custom fields: a project field whose values come from a bundle.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.CustomFieldType
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink1

class BundleCustomFieldType : CustomFieldType()

class XdBundleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdNaturalEntityType<XdBundleProjectCustomField>("BundleProjectCustomField", LegacyStoreContainer)

    var bundle by xdLink1(XdFieldBundle)

    val bundleEntity: Entity?
        get() = bundle.entity
}
