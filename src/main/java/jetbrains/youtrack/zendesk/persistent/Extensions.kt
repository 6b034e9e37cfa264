/*
 * Extends issues and comments with the stored data used for Zendesk sharing: an optional link from
 * an issue to its sharing info, a string UUID kept on each comment, and text forms of creation
 * times. Timestamps go to and from text in the "yyyy-MM-dd HH:mm:ss Z" pattern, so reading
 * requestedAt and writing it back keeps the issue's creation time to the second.
 */
package jetbrains.youtrack.zendesk.persistent

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import java.text.SimpleDateFormat
import java.util.Date
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1

/**
 * Both delete policies are FAIL, so neither the issue nor its sharing info can be deleted while
 * this link is set.
 */
internal var XdIssue.ticketInfo: XdTicketSharingInfo? by xdLink0_1(
    XdTicketSharingInfo::issue,
    dbPropertyName = XdTicketSharingInfo.ISSUE_TO_INFO_ASSOCIATION_NAME,
    dbOppositePropertyName = XdTicketSharingInfo.INFO_TO_ISSUE_ASSOCIATION_NAME,
    onDelete = OnDeletePolicy.FAIL, onTargetDelete = OnDeletePolicy.FAIL
)

internal var XdIssueComment.zendeskCommentUUID: String?
    get() = PrimitiveAssociationSemantics.get(entity, XdTicketSharingInfo.COMMENT_UUID_PROPERTY_NAME, String::class.java, null) as String?
    set(value) {
        PrimitiveAssociationSemantics.set(entity, XdTicketSharingInfo.COMMENT_UUID_PROPERTY_NAME, value, String::class.java)
    }

internal var XdIssue.requestedAt: String?
    get() = this.created.toZendeskString()
    set(value) {
        // A null or unparseable value does not throw; it sets the creation time to the current
        // moment.
        this.created = value.toZendeskTimestamp()
    }

internal val XdIssueComment.authoredAt: String?
    get() = this.created.toZendeskString()

// Falls back to the current time when the value is missing or can't be parsed.
internal fun String?.toZendeskTimestamp(): Long {
    return try {
        getDateFormatter().parse(this).time
    } catch (e: Exception) {
        System.currentTimeMillis()
    }
}

internal fun Long.toZendeskString(): String {
    return getDateFormatter().format(Date(this))
}

/**
 * A new formatter is built on every call because SimpleDateFormat is not thread-safe, so sharing
 * one instance could corrupt concurrent parses.
 */
private fun getDateFormatter(): SimpleDateFormat {
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z")
}
