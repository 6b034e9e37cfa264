/*
 * Ties a host user to one agreement under the uuid the help desk knows that user by. Deleting
 * either the user or the agreement deletes the record. findOrNew returns an existing record for
 * the pair or creates one, and senderUrl is always read from the agreement.
 */
package jetbrains.youtrack.zendesk.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

/**
 * A host user as the help desk of one agreement knows it, under its uuid.
 */
class XdUserSharingInfo(entity: Entity) : HelpdeskSupport(entity) {

    companion object : XdNaturalEntityType<XdUserSharingInfo>("UserSharingInfo", LegacyStoreContainer) {
        /**
         * Matches on user and agreement only. A newly created record is left without a uuid here.
         */
        fun findOrNew(user: XdUser, agreement: XdAgreement): XdUserSharingInfo =
            filter { (it.user eq user); it.agreement eq agreement }.firstOrNull() ?: new {
                this.user = user
                this.agreement = agreement
            }
    }

    override var uuid by xdStringProp()

    var user by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)

    var agreement by xdLink1(XdAgreement, onTargetDelete = OnDeletePolicy.CASCADE)

    /**
     * Because this is read through the link, it follows later changes to the agreement's sender
     * URL.
     */
    override val senderUrl: String
        get() = agreement.senderUrl
}
