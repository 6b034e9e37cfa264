/*
 * Stand-in for the host's command service: a command "<field> <value>" sets that project field
 * of the issue.
 */
package jetbrains.youtrack.api.commands

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.charisma.workflow.exceptions.WorkflowException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

class CommandList(private val command: () -> Unit) {
    fun execute(silent: Boolean) = command()
}

open class CommandService {
    fun parse(command: String, issue: Entity) = CommandList {
        val xdIssue = issue.toXd<XdIssue>()
        val field = xdIssue.project.fields.asSequence().firstOrNull { command.startsWith(it.prototype.name + " ") }
                ?: throw WorkflowException("Unknown command: $command")
        val value = command.removePrefix(field.prototype.name + " ").trim()
        if (field is XdBundleProjectCustomField) {
            field.prototype.setValue(xdIssue, field.bundle.findElement(value) ?: throw WorkflowException("Unknown value: $value"))
        } else {
            @Suppress("UNCHECKED_CAST")
            (field.prototype.type as SimpleCustomFieldType<*, Any>).setValue(issue, field.prototype.entity, field.createValueFromString(value))
        }
    }
}
