/*
 * Stand-in for the host's issue event listener: it only sets the thread's ignore flag.
 */
package jetbrains.charisma.event

import jetbrains.charisma.main.RuleEngineImpl

open class EventIssueListener {
    fun addIgnoreThread() = RuleEngineImpl.ignoreThread.set(true)

    fun removeIgnoreThread() = RuleEngineImpl.ignoreThread.remove()
}
