/*
 * Stores the link between an issue and a shared help-desk ticket under an agreement, and mirrors
 * the ticket's tags, status and comment identifiers onto that issue. Records are created through
 * the companion's new, which sets the agreement before the caller's init block runs. Status,
 * processed comments and comment UUIDs are handled by ticketSharingInfoService. Tags are read and
 * written directly on the issue, as the user that tagsOwner picks. Deleting a record clears the
 * UUID property on the issue's comments and unlinks the issue.
 */
package jetbrains.youtrack.zendesk.persistent

import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.charisma.service.userFields
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.PropertyNotNull
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.zendesk.ticketSharingInfoService

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBlobProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

class XdTicketSharingInfo(entity: Entity) : HelpdeskSupport(entity) {

    companion object : XdNaturalEntityType<XdTicketSharingInfo>("TicketSharingInfo", LegacyStoreContainer) {

        internal val INFO_TO_ISSUE_ASSOCIATION_NAME = "NHD_shared_issue"

        internal val ISSUE_TO_INFO_ASSOCIATION_NAME = "NHD_ticket_sharing_info"

        /**
         * Property on issue comments that holds the mapped comment UUID; the destructor and
         * findCommentByUuid both query it.
         */
        val COMMENT_UUID_PROPERTY_NAME = "NHD_comment_uuid"

        const val OPEN_STATUS = "open"

        val AVAILABLE_STATUSES: HashSet<String> = hashSetOf("new", "open", "pending", "solved")

        /**
         * The agreement is assigned before init, so an init block that reads senderUrl or tags
         * already sees it.
         */
        fun new(agreement: XdAgreement, init: XdTicketSharingInfo.() -> Unit): XdTicketSharingInfo = super.new {
            this.agreement = agreement
            init()
        }
    }

    /**
     * One-to-one link in both directions; the issue side is XdIssue.ticketInfo, which the
     * destructor sets back to null.
     */
    var issue: XdIssue by xdLink1(XdIssue::ticketInfo, INFO_TO_ISSUE_ASSOCIATION_NAME, ISSUE_TO_INFO_ASSOCIATION_NAME)


    override var uuid: String? by xdStringProp()

    var originalId by xdIntProp()

    /**
     * With CASCADE, deleting the agreement deletes this record too.
     */
    var agreement: XdAgreement by xdLink1(XdAgreement, onTargetDelete = OnDeletePolicy.CASCADE)

    var commentMappedToDescriptionUuid by xdStringProp()

    override val senderUrl: String
        get() = agreement.senderUrl

    var processedComments by xdBlobProp()

    var updatedByNhd by xdLongProp()


    override fun destructor() {
        super.destructor()
        // Only comments that carry a UUID are touched.
        issue.comments.query(PropertyNotNull(COMMENT_UUID_PROPERTY_NAME)).asSequence().forEach { comment ->
            comment.zendeskCommentUUID = null
        }
        issue.ticketInfo = null
    }
    
    fun getOrCreateCommentUuid(comment: XdIssueComment) = ticketSharingInfoService.findOrCreateCommentUUID(this, comment)

    fun getProcessedComments(): Collection<String> = ticketSharingInfoService.getProcessedComments(this)

    var status: String?
        get() = ticketSharingInfoService.getTicketStatus(this)
        set(value) = ticketSharingInfoService.setTicketStatus(this, value)

    var tags: List<String>?
        get() {
            // With tag sync off, the getter returns an empty list and the setter ignores its
            // input.
            if (!agreement.syncTags) {
                return emptyList()
            }

            val owner = tagsOwner
            // Only the owner's tags count, minus the owner's star tag; toSet removes duplicate
            // names.
            return issue.findTags(owner)
                    .exclude(starService.findStar(owner))
                    .asSequence()
                    .map { it.name }
                    .toSet()
                    .toList()
        }
        set(value) {
            if (!agreement.syncTags) {
                return
            }

            // A null value becomes an empty set, so every non-star tag of the owner is removed;
            // the star name is filtered out, so it is never added.
            val tags = value
                    ?.filter { it != starService.starName }
                    ?.toSet() ?: setOf<String>()

            val owner = tagsOwner
            val manager = principalManager
            try {
                // Tag changes run as the owner, and finally always resets the principal, even when
                // a step throws.
                manager.setTemporaryServerPrincipal(owner.entity)

                val existingTags = issue.findTags(owner).asSequence().filter { it.name != starService.starName }.toSet()
                // Example: existing {a, b} and input {b, c} give add {c}, remove {a}.
                val tagsToAdd = tags - existingTags.map(XdIssueTag::name)
                val tagsToRemove = existingTags.filter { it.name !in tags }

                tagsToRemove.forEach { tag: XdIssueTag ->
                    tag.untagIssue(issue)
                }

                tagsToAdd.forEach { tagName: String ->
                    val tag = XdIssueTag.find(owner, tagName) ?: XdIssueTag.findOrCreate(owner, tagName)?.also { tag ->
                        agreement.permittedGroup?.let { tag.shareWith(it) }
                    }
                    tag?.let { issue.tags.add(it) }
                }
            } finally {
                manager.unsetTemporaryServerPrincipal()
            }
        }

    // First assignee of the issue, or the project leader when there is none
    private val tagsOwner: XdUser
        get() {
            val assignee = userFields.getIssueAssignees(issue.entity).firstOrNull()?.toXd<XdUser>()
            // The !! throws if the agreement has no project.
            return assignee ?: agreement.project!!.leader
        }

    fun findCommentByUuid(uuid: String): XdIssueComment? {
        return issue.comments.query(PropertyEqual(COMMENT_UUID_PROPERTY_NAME, uuid)).firstOrNull()
    }
}
