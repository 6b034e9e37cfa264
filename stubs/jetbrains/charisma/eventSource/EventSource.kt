/*
 * Stand-in for the host's event import. The host's event history is not rebuilt, so imported
 * events are dropped.
 */
package jetbrains.charisma.eventSource

import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity

class EventImporter

val eventImporter = EventImporter()

fun importAddEvent(importer: EventImporter, issue: XdIssue, added: XdEntity, author: XdUser, time: Long) {}
