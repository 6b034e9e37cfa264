package jetbrains.youtrack.zendesk.persistent.listeners

import jetbrains.youtrack.zendesk.persistent.XdAgreement
import jetbrains.youtrack.zendesk.rest.integration.NHDRest
import kotlinx.dnq.listener.XdEntityListener

class AgreementListener : XdEntityListener<XdAgreement> {
    /**
     * An agreement whose status changed is sent to the help desk.
     */
    override fun updatedSync(old: XdAgreement, current: XdAgreement) {
        if (old.status != current.status) {
            NHDRest(current).putAgreement()
        }
    }
}
