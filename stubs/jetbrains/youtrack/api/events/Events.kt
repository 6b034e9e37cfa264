/*
 * Stand-in for the host's merged issue events and their consumers.
 */
package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity

class EventMerge(val issue: Entity, val author: Entity)

interface EventMergeConsumer {
    fun isEnabled(issue: Entity): Boolean
    fun onMergeStart(event: Entity)
    fun onMerge(merge: EventMerge)
}
