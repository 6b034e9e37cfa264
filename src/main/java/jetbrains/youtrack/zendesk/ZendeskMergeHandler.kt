/*
 * Keeps Zendesk sharing records and agreements pointing at live users and groups when those are
 * merged or deleted. A user merge moves both user sharing info and each agreement's fixed user to
 * the surviving user. A user deletion only clears fixed users on agreements and switches them to
 * CREATE_NEW. Group deletion is handled as a merge into the successor, and hasUsages reports
 * whether any agreement still permits a group.
 */
package jetbrains.youtrack.zendesk

import jetbrains.charisma.plugins.UserMergeHandler
import jetbrains.charisma.service.XdUserGroupMergeHandler
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import jetbrains.youtrack.zendesk.persistent.XdUserResolutionPolicy
import jetbrains.youtrack.zendesk.persistent.XdUserSharingInfo
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class ZendeskMergeHandler : UserMergeHandler, XdUserGroupMergeHandler {
    override fun userMerged(from: Entity, into: Entity) {
        val fromXd: XdUser = from.toXd()
        val intoXd: XdUser = into.toXd()

        // Each sharing record owned by the merged-away user is reassigned.
        for (info in XdUserSharingInfo.all().filter { it.user eq fromXd }.asSequence()) {
            info.user = intoXd
        }
        for (agreement in XdAgreement.all().filter { it.fixedUser eq fromXd }.asSequence()) {
            agreement.fixedUser = intoXd
        }
    }

    /**
     * The successor is not used here, and user sharing info records are left unchanged; only
     * agreements fixed to the deleted user are changed.
     */
    override fun userDeleted(deleted: Entity, successor: Entity) {
        val deletedXd: XdUser = deleted.toXd()

        for (agreement in XdAgreement.all().filter { it.fixedUser eq deletedXd }.asSequence()) {
            agreement.fixedUser = null
            // With no fixed user left, the agreement falls back to the CREATE_NEW policy.
            agreement.userResolutionPolicy = XdUserResolutionPolicy.CREATE_NEW
        }
    }

    override fun priority() = 10_000

    override fun groupMerged(from: XdUserGroup, to: XdUserGroup) {
        for (agreement in XdAgreement.all().filter { it.permittedGroup eq from }.asSequence()) {
            agreement.permittedGroup = to
        }
    }

    override fun groupDeleted(deleted: XdUserGroup, successor: XdUserGroup) {
        // Deletion reuses the merge path, so agreements permitting the deleted group move to the
        // successor group.
        groupMerged(deleted, successor)
    }

    /**
     * True when at least one agreement still has this group as its permitted group.
     */
    override fun hasUsages(group: XdUserGroup) = XdAgreement.all()
        .filter { it.permittedGroup eq group }
        .isNotEmpty()
}
