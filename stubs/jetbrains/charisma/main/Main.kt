/*
 * Stand-in for the host's principal manager, rule engine flag, configuration and file URLs.
 */
package jetbrains.charisma.main

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssueAttachment
import webr.framework.url.UrlUtil

/** The temporary principal of each thread. */
class PrincipalManager {
    private val temporary = ThreadLocal<Entity?>()

    fun setTemporaryServerPrincipal(user: Entity) = temporary.set(user)

    fun unsetTemporaryServerPrincipal() = temporary.remove()

    fun getTemporaryServerPrincipal(): Entity? = temporary.get()
}

@get:JvmName("principalManagerInstance")
val principalManager = PrincipalManager()

fun getPrincipalManager() = principalManager

open class RuleEngineImpl {
    /** Set while the thread imports changes that rules and event consumers should skip. */
    val isIgnoreThread: Boolean
        get() = ignoreThread.get() == true

    companion object {
        val ignoreThread = ThreadLocal<Boolean>()
    }
}

object ConfigurationUtil {
    /** The stand-in host runs as a hosted install. */
    fun isYoutrackHosted() = true
}

fun XdIssueAttachment.fileUrl(absolute: Boolean) = (if (absolute) UrlUtil.getRestPathUri("").toString() else "/") + "files/" + entity.toIdString()
