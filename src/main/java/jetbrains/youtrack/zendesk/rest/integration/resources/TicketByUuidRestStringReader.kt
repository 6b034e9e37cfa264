/*
 * Turns a string parameter registered as ticketByUuid into the XdTicketSharingInfo whose uuid
 * equals it, querying inside a transaction on the transient store.
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.zendesk.persistent.XdTicketSharingInfo
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import org.springframework.stereotype.Component

@Component("zendesk.TicketByUuidRestStringReader")
class TicketByUuidRestStringReader : TransformerStringReader<XdTicketSharingInfo>("ticketByUuid") {

    override fun fromString(source: String): XdTicketSharingInfo {
        return DnqUtils.getTransientStore().transactional {
            // Takes the first match, so duplicate uuids go unnoticed; no match raises
            // RESTNotFoundException with the uuid in its message.
            XdTicketSharingInfo.filter { it.uuid eq source }.firstOrNull()
                    ?: throw RESTNotFoundException("Ticket with uuid [ $source ] not found.")
        }
    }
}
