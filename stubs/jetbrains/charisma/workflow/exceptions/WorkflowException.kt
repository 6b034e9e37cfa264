/*
 * Stand-in for the host's workflow failure.
 */
package jetbrains.charisma.workflow.exceptions

class WorkflowException(message: String) : RuntimeException(message)
