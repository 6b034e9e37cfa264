/*
 * Stand-in for the host's permission checks and the user group DTO.
 */
package jetbrains.charisma.persistent.security

import javax.ws.rs.ForbiddenException
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.toXd

/** The stand-in's only administrator is root, who holds every permission. */
fun hasPermission(user: Entity, permission: Permission) = user.toXd<XdUser>().login == "root"

/** Answers 403 when access is not granted. */
fun assertAccess(granted: Boolean) {
    if (!granted) {
        throw ForbiddenException()
    }
}

open class UserGroup : XdDatabaseEntity() {
    override val xdEntity: XdUserGroup get() = entity.toXd()

    var name by string()
    var allUsersGroup by boolean()

    companion object {
        /** The stored group the given one refers to. */
        fun update(group: UserGroup?) = group?.find()
    }
}
