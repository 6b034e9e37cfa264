/*
 * Lists the user resolution policies. XdAgreement.resolveUser returns the fixed user under
 * FIXED_USER and creates a new user under any other value, including none.
 */
package jetbrains.youtrack.zendesk.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.enum_.XdEnumEntityType

class XdUserResolutionPolicy(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdUserResolutionPolicy>("UserResolutionPolicy", LegacyStoreContainer) {

        val CREATE_NEW by enumField { }
        val FIXED_USER by enumField { }
    }
}
