/*
 * Stores an agreement between this host and a help desk as a natural entity in the legacy store.
 * The agreement holds the help desk's URLs and key, its review status, the target project, the
 * sync switches and the settings applied to incoming tickets. resolveUser turns a help desk user
 * uuid into a host user. It reads and creates XdUserSharingInfo records scoped to this agreement,
 * so once a uuid is seen it keeps mapping to the same host user.
 */
package jetbrains.youtrack.zendesk.persistent

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdAgreement(entity: Entity) : HelpdeskSupport(entity) {

    companion object : XdNaturalEntityType<XdAgreement>("Agreement", LegacyStoreContainer)

    /**
     * This is optional, unlike the required name and URLs. NewNHDListener generates one when a new
     * HelpdeskSupport entity arrives without it.
     */
    override var uuid by xdStringProp()

    var name by xdRequiredStringProp()

    var receiverUrl by xdRequiredStringProp()

    override var senderUrl by xdRequiredStringProp()

    var accessKey by xdStringProp()

    var status by xdLink0_1(XdAgreementStatus)

    var project by xdLink0_1(XdProject)

    var syncTags by xdBooleanProp()

    var syncCustomFields by xdBooleanProp()

    var allowsPublicComments by xdBooleanProp()

    var statusField by xdLink0_1(XdBundleProjectCustomField)

    var command by xdStringProp()

    var permittedGroup by xdLink0_1(XdUserGroup)

    var fixedUser by xdLink0_1(XdUser)

    var userResolutionPolicy by xdLink0_1(XdUserResolutionPolicy)

    /**
     * The user already shared under this uuid for this agreement; else the fixed user under
     * FIXED_USER; else a new user named after the help desk user, shared under the uuid. Null
     * without a uuid.
     */
    fun resolveUser(uuid: String?, name: String?): XdUser? {
        if (uuid == null) {
            return null
        }
        /**
         * A uuid is matched only within this agreement, so the same uuid under another agreement
         * resolves on its own.
         */
        val shared = XdUserSharingInfo.filter { (it.agreement eq this@XdAgreement); it.uuid eq uuid }.firstOrNull()
        if (shared != null) {
            return shared.user
        }
        /**
         * This is checked after the lookup, so users already shared stay in force under
         * FIXED_USER. fixedUser is returned even when null, and no record is written.
         */
        if (userResolutionPolicy == XdUserResolutionPolicy.FIXED_USER) {
            return fixedUser
        }
        /**
         * Without a name, the uuid serves as login and full name. For example, uuid "r-x" with a
         * null name gives login "r-x".
         */
        val user = XdUser.new {
            login = name ?: uuid
            fullName = name ?: uuid
        }
        /**
         * This record makes the next call with the same uuid return this user at the lookup above.
         */
        XdUserSharingInfo.new {
            this.uuid = uuid
            this.user = user
            agreement = this@XdAgreement
        }
        return user
    }
}
