/*
 * REST view of a Zendesk ticket-sharing agreement backed by an XdAgreement entity. Its fields are
 * property delegates. updateFrom copies a client-supplied Agreement into it, with extra rules for
 * the fixed user, the permitted group, the resolution policy, the status field and the status.
 * canAccess and canUpdate gate the resource by project rights or by app-wide admin permissions.
 */
package jetbrains.youtrack.zendesk.rest

import javax.ws.rs.BadRequestException
import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistence.security.UserGroupImpl
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_enum
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.db.util.eq
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import jetbrains.youtrack.zendesk.persistent.XdAgreementStatus
import kotlinx.dnq.toXd
import kotlin.reflect.KMutableProperty1

open class Agreement : XdDatabaseEntity(), Secured {
    override val xdEntity: XdAgreement get() = entity.toXd()

    var name by string()
    var receiverUrl by string()
    var senderUrl by string()
    var accessKey by string()
    var status by directed_enum(AgreementStatus::class)
    var project: Project? by directed(Project::class)
    var syncTags by boolean()
    var syncCustomFields by boolean()
    var allowsPublicComments by boolean()
    var statusField: ProjectCustomField? by directed(ProjectCustomField::class)
    var command by string()
    var permittedGroup: UserGroup? by directed(UserGroup::class)
    var fixedUser: User? by directed(User::class)
    var userResolutionPolicy by directed_enum(UserResolutionPolicy::class)

    override fun updateFrom(that: Entity) {
        // Copies each field in props from the incoming entity, then links project.
        props.forEach { prop -> apply(that, prop) }
        applyLink(that, Agreement::project)

        // fixedUser changes only when the request supplies it. A supplied null clears it;
        // otherwise the stored User matching the supplied one is looked up.
        if (that is Agreement && that.provides(Agreement::fixedUser)) {
            fixedUser = that.fixedUser?.let { User.find(it) }
        }

        if (that is Agreement && that.provides(Agreement::permittedGroup)) {
            permittedGroup = if (that.permittedGroup != null) {
                val group = UserGroup.update(that.permittedGroup)
                // On hosted installs, a group other than the all-users group is accepted only if
                // UserGroupImpl allows permitted-group changes. Otherwise the request fails with
                // 400.
                if (!group!!.canLimitVisibility()) {
                    throw BadRequestException("Visibility group can't be changed due to license limitations")
                }

                group
            } else null
        }

        // The policy and status field can be edited only while the stored status is PENDING. The
        // check uses the status from before this request, because status is applied further down.
        if (status!! eq XdAgreementStatus.PENDING) {
            applyLink(that, Agreement::userResolutionPolicy)
            applyLink(that, Agreement::statusField)
        }

        // Status follows the request unless it is already ACCEPTED, so an accepted agreement
        // cannot change status here. Status must be non-null, or the !! throws.
        if (that is Agreement && that.provides(Agreement::status) && !(status!! eq XdAgreementStatus.ACCEPTED)) {
            status = that.status?.find()
        }
    }

    private fun UserGroup.canLimitVisibility(): Boolean = when {
        ConfigurationUtil.isYoutrackHosted() -> allUsersGroup || UserGroupImpl.isPermittedGroupChangeAllowed()
        else -> true
    }

    /**
     * With a project, access follows the project's update right. Without one, the logged-in user
     * needs ADMIN_READ_APP; canUpdate below uses ADMIN_UPDATE_APP instead.
     */
    override fun canAccess(): Boolean = project?.canUpdate() ?: hasPermission(loggedInUser, Permission.ADMIN_READ_APP)

    override fun canUpdate(): Boolean = project?.canUpdate() ?: hasPermission(
            loggedInUser,
            Permission.ADMIN_UPDATE_APP
    )

    companion object {
        val props: List<KMutableProperty1<Agreement, out Any?>> = listOf(
                Agreement::name,
                Agreement::receiverUrl,
                Agreement::senderUrl,
                Agreement::accessKey,
                Agreement::project,
                Agreement::syncTags,
                Agreement::syncCustomFields,
                Agreement::command
        )
    }
}
