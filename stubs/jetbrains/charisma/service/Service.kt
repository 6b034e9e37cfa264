/*
 * Stand-in for the host's user fields and group merge handlers.
 */
package jetbrains.charisma.service

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdUserGroup

class UserFields {
    /** The users the issue is assigned to. */
    fun getIssueAssignees(issue: Entity): Iterable<Entity> = issue.getLinks("assignee")
}

val userFields = UserFields()

interface XdUserGroupMergeHandler {
    fun groupMerged(from: XdUserGroup, to: XdUserGroup)
    fun groupDeleted(deleted: XdUserGroup, successor: XdUserGroup)
    fun hasUsages(group: XdUserGroup): Boolean
}
