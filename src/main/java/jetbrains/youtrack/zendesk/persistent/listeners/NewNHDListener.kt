package jetbrains.youtrack.zendesk.persistent.listeners

import jetbrains.youtrack.zendesk.persistent.HelpdeskSupport
import kotlinx.dnq.listener.XdEntityListener

class NewNHDListener : XdEntityListener<HelpdeskSupport> {
    /**
     * A new entity that came without a uuid gets one.
     */
    override fun addedSync(added: HelpdeskSupport) {
        if (added.uuid == null) {
            added.generateAndSetUUID()
        }
    }
}
