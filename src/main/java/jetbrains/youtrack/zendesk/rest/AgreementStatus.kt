/*
 * Exposes the XdAgreementStatus enum entity to the REST layer, converting the wrapped entity on
 * each read.
 */
package jetbrains.youtrack.zendesk.rest

import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.zendesk.persistent.XdAgreementStatus

import kotlinx.dnq.toXd

open class AgreementStatus() : EnumXdEntity() {
    override val xdEntity: XdAgreementStatus get() = entity.toXd()
}
