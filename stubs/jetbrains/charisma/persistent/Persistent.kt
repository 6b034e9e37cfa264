/*
 * Stand-in for the host's current user, guest, jobs, issue links of other trackers and the
 * project DTO.
 */
package jetbrains.charisma.persistent

import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.toXd
import webr.framework.controller.BaseApplication

class Security {
    val guest: Entity
        get() = XdUser.filter { it.login eq "guest" }.firstOrNull()!!.entity
}

val security = Security()

/** The thread's temporary principal, else the request's user, else the guest. */
val loggedInUser: Entity
    get() = principalManager.getTemporaryServerPrincipal() ?: BaseApplication.findRequest()?.user ?: security.guest

/** Jobs with the same key are equal. */
abstract class CharismaJob<T>(private val key: T) : Job() {
    override fun equals(other: Any?) = other is CharismaJob<*> && other.key == key

    override fun hashCode() = key.hashCode()

    override fun toString() = "job $key"
}

/** Links from an issue to the item of another tracker it stands for. */
interface CompetitorIssueLinksProvider {
    fun name(): String
    fun accept(issue: Entity): Boolean
    fun getIssueKey(issue: Entity): String
    fun getIssueUrl(issue: Entity): String
    fun getCommentsUrl(issue: Entity): String
    fun getCommentsKey(issue: Entity?): String
    fun getHistoryUrl(issue: Entity): String
    fun getHistoryKey(issue: Entity?): String
}

open class Project : XdDatabaseEntity() {
    override val xdEntity: XdProject get() = entity.toXd()

    var shortName by string()

    fun canUpdate() = hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)
}
