/*
 * Enumeration entity stored as "AgreementStatus" in the legacy store, with four fixed values for
 * an agreement's state.
 */
package jetbrains.youtrack.zendesk.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.enum_.XdEnumEntityType

class XdAgreementStatus(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdAgreementStatus>("AgreementStatus", LegacyStoreContainer) {

        /**
         * Each value is declared with an empty initializer, so it sets no extra properties.
         */
        val PENDING by enumField { }
        val ACCEPTED by enumField { }
        val DECLINED by enumField { }
        val INACTIVE by enumField { }
    }
}
