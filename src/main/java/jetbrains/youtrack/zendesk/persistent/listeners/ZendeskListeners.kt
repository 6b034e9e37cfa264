/*
 * Registers entity-change listeners on the transient entity store once the service locator
 * finishes initialising. No dependees are declared, so no other service is listed to initialise
 * first.
 */
package jetbrains.youtrack.zendesk.persistent.listeners

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import jetbrains.youtrack.zendesk.persistent.XdTicketSharingInfo
import jetbrains.youtrack.zendesk.persistent.XdUserSharingInfo
import kotlinx.dnq.listener.addListener
import org.springframework.stereotype.Component

@Component
class ZendeskListeners : ServiceLocatorAdapter() {
    override fun getDependeeNames(): List<String> {
        return emptyList()
    }

    override fun onAfterInit() {
        with(transientEntityStore) {
            XdAgreement.addListener(this, AgreementListener())
            // Agreements get both an AgreementListener and a NewNHDListener, and each entity type
            // gets its own NewNHDListener instance.
            XdAgreement.addListener(this, NewNHDListener())
            XdTicketSharingInfo.addListener(this, NewNHDListener())
            XdUserSharingInfo.addListener(this, NewNHDListener())
        }
    }
}
