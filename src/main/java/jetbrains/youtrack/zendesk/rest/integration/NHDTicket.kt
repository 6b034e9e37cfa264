/*
 * Holds the JSON body for a ticket PUT, filled in from a ticket sharing record when the object is
 * built. With no record, every field stays null. Later changes to the issue are not reflected.
 */
package jetbrains.youtrack.zendesk.rest.integration

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.youtrack.zendesk.persistent.XdTicketSharingInfo
import jetbrains.youtrack.zendesk.persistent.XdUserSharingInfo
import jetbrains.youtrack.zendesk.persistent.requestedAt

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

@XmlRootElement(name = "ticket")
@XmlType(name = "NHDTicket")
class NHDTicket(
        ticketInfo: XdTicketSharingInfo? = null,
        ignoreStatus: Boolean = false
) {
    @XmlElement(name = "uuid") var uuid = ticketInfo?.uuid
    @XmlElement(name = "original_id") var original_id = ticketInfo?.originalId
    @XmlElement(name = "subject") var subject = ticketInfo?.issue?.summary
    @XmlElement(name = "requested_at") var requested_at = ticketInfo?.issue?.requestedAt
    /**
     * When ignoreStatus is true, status is sent as null.
     */
    @XmlElement(name = "status") var status = if (ignoreStatus) null else ticketInfo?.status
    /**
     * The requester is the issue reporter, resolved through XdUserSharingInfo.findOrNew for this
     * agreement.
     */
    @XmlElement(name = "requester") var requester = ticketInfo?.run { NHDUser(XdUserSharingInfo.findOrNew(issue.reporter, agreement)) }
    /**
     * This takes the user logged in when the object is built, not a user stored on the ticket, so
     * it depends on the current session.
     */
    @XmlElement(name = "current_actor") var current_actor = ticketInfo?.run { NHDUser(XdUserSharingInfo.findOrNew(loggedInUser.toXd(), agreement)) }
    /**
     * Includes every comment on the issue, each with a UUID from getOrCreateCommentUuid.
     */
    @XmlElement(name = "comments") var comments = ticketInfo?.run { issue.comments.asSequence().map { NHDComment(it, getOrCreateCommentUuid(it), agreement) }.toList() }
    /**
     * Sends an empty custom fields map whenever ticketInfo is present.
     */
    @XmlElement(name = "custom_fields") var custom_fields = ticketInfo?.run { NHDCustomFields(mapOf()) }
    @XmlElement(name = "tags") var tags = ticketInfo?.tags
}
