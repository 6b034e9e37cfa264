/*
 * Pushes merged issue events to Zendesk: isEnabled admits only issues linked to a shared ticket,
 * and onMerge passes the merged issue and its author to TicketSharingInfoService to sync.
 */
package jetbrains.youtrack.zendesk.persistent.listeners

import jetbrains.charisma.main.RuleEngineImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.events.EventMergeConsumer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.zendesk.TicketSharingInfoService
import jetbrains.youtrack.zendesk.persistent.ticketInfo
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class ZendeskEventMergeConsumer : RuleEngineImpl(), EventMergeConsumer {

    @Autowired
    private lateinit var ticketsService: TicketSharingInfoService

    override fun isEnabled(issue: Entity): Boolean {
        val ticketSharingInfo = issue.toXd<XdIssue>().ticketInfo
        // An issue without ticket sharing info is never synced. While the inherited isIgnoreThread
        // flag is set, this returns false even for linked issues.
        return ticketSharingInfo != null && !isIgnoreThread
    }

    override fun onMerge(merge: EventMerge) {
        val issue = merge.issue.toXd<XdIssue>()
        ticketsService.syncWithZendesk(issue, merge.author.toXd<XdUser>())
    }

    /**
     * Nothing happens at merge start; all the work is done in onMerge.
     */
    override fun onMergeStart(event: Entity) {
        return
    }
}
