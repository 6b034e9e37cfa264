/*
 * Builds links and labels that point from an issue to the Zendesk ticket it is shared with,
 * reading the issue's ticketInfo afresh on each call. URLs are made by replacing "/sharing" in the
 * agreement's sender URL with an agent ticket path, and are empty when there is no sender URL.
 */
package jetbrains.youtrack.zendesk

import jetbrains.charisma.persistent.CompetitorIssueLinksProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.zendesk.persistent.ticketInfo
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service
class ZendeskIssueLinksProvider : CompetitorIssueLinksProvider {
    private fun getSharingInfo(issue: Entity) = issue.toXd<XdIssue>().ticketInfo

    override fun name() = "Zendesk"

    /**
     * True only when ticket info exists and originalId is non-zero; missing ticket info gives
     * false.
     */
    override fun accept(issue: Entity) = getSharingInfo(issue)?.let { it.originalId != 0 } ?: false

    /**
     * With no ticket info the interpolation yields "Ticket null".
     */
    override fun getIssueKey(issue: Entity) = "Ticket ${getSharingInfo(issue)?.originalId}"

    override fun getIssueUrl(issue: Entity): String {
        // Every "/sharing" occurrence is replaced, so a sender URL ending in "/sharing" with
        // originalId 42 ends in "/agent/tickets/42".
        val domain = getSharingInfo(issue)?.agreement?.senderUrl ?: return ""
        return domain.replace("/sharing", "/agent/tickets/${getSharingInfo(issue)?.originalId}")
    }

    override fun getCommentsUrl(issue: Entity): String {
        val agreementDomain = getSharingInfo(issue)?.agreement?.senderUrl ?: return ""

        return agreementDomain.replace("/sharing", "/agent/tickets/${getSharingInfo(issue)?.originalId}")
    }

    override fun getCommentsKey(issue: Entity?) = localizer.localizedMsgInServerLocale("Zendesk.Shared_ticket_comments_link")

    override fun getHistoryUrl(issue: Entity): String {
        val agreementDomain = getSharingInfo(issue)?.agreement?.senderUrl ?: return ""

        // Same URL as the comments link, with "/events" appended.
        return agreementDomain.replace("/sharing", "/agent/tickets/${getSharingInfo(issue)?.originalId}/events")
    }

    override fun getHistoryKey(issue: Entity?) = localizer.localizedMsgInServerLocale("Zendesk.Shared_ticket_history_link")
}
