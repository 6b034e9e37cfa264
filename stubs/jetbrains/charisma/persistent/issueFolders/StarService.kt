/*
 * Stand-in for the host's star tags: each user's tag of that name.
 */
package jetbrains.charisma.persistent.issueFolders

import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdUser

class StarService {
    val starName = "Star"

    fun findStar(owner: XdUser) = XdIssueTag.find(owner, starName)
}

val starService = StarService()
