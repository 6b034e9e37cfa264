/*
 * Builds the XML form of one issue comment for a sharing agreement. The author comes from the
 * agreement's user sharing info, visibility comes from whether the agreement allows public
 * comments, and the attachments come from the comment.
 */
package jetbrains.youtrack.zendesk.rest.integration

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.persistent.security
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import jetbrains.youtrack.zendesk.persistent.XdUserSharingInfo
import jetbrains.youtrack.zendesk.persistent.authoredAt

import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd

@XmlRootElement(name = "comment")
@XmlType(name = "NHDComment")
class NHDComment(comment: XdIssueComment? = null, uuid: String? = null, agreement: XdAgreement? = null) {
    @field:XmlElement(name = "uuid")
    var uuid: String? = uuid

    /**
     * Null unless both comment and agreement are given; otherwise it is built from the sharing
     * info that findOrNew returns for the comment author.
     */
    @field:XmlElement(name = "author")
    var author: NHDUser? = if (comment != null && agreement != null) XdUserSharingInfo.findOrNew(comment.author, agreement).let { NHDUser(it) } else null

    @field:XmlElement(name = "public")
    var public: Boolean? = agreement?.allowsPublicComments

    @field:XmlElement(name = "body")
    var body: String? = comment?.text

    @field:XmlElement(name = "authored_at")
    var authoredAt: String? = comment?.authoredAt

    /**
     * Initializers run top to bottom, so this must stay below public. If it were moved above,
     * public would still be null here and every attachment would pass.
     */
    @field:XmlElement(name = "attachments")
    var attachments: List<NHDAttachment>? = comment?.let {
        it.getRelatedAttachments()
                .filter {
                    // For a public comment, only attachments the guest user can read are sent. If
                    // public is false or null, all attachments are kept.
                    if (public == true) {
                        security.guest.toXd<XdUser>().let { guest ->
                            it.isAccessible(Operation.READ, guest)
                        }
                    } else {
                        true
                    }
                }
                .map { NHDAttachment(it) }
                .toList()
    }

    private fun XdIssueComment.getRelatedAttachments(): List<XdIssueAttachment> {
        return attachments.toList()
    }
}
