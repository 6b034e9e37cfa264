/*
 * Exposes the XdUserResolutionPolicy enum entity to the REST layer, converting the wrapped entity
 * on each read.
 */
package jetbrains.youtrack.zendesk.rest

import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.zendesk.persistent.XdUserResolutionPolicy

import kotlinx.dnq.toXd

open class UserResolutionPolicy() : EnumXdEntity() {
    override val xdEntity: XdUserResolutionPolicy get() = entity.toXd()
}
