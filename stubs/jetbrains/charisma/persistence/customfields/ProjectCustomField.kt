/*
 * Stand-in for the host's project custom field DTO.
 */
package jetbrains.charisma.persistence.customfields

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import kotlinx.dnq.toXd

open class ProjectCustomField : XdDatabaseEntity() {
    override val xdEntity: XdProjectCustomField get() = entity.toXd()
}
