/*
 * Stand-in for the host's user merge handlers.
 */
package jetbrains.charisma.plugins

import jetbrains.exodus.entitystore.Entity

interface UserMergeHandler {
    fun userMerged(from: Entity, into: Entity)
    fun userDeleted(deleted: Entity, successor: Entity)
    fun priority(): Int
}
