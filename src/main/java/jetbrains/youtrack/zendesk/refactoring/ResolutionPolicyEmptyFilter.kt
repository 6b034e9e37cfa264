/*
 * Query filter that keeps only agreements whose user resolution policy is null, written as a
 * function over a FilteringContext and an agreement.
 */
package jetbrains.youtrack.zendesk.refactoring

import jetbrains.youtrack.zendesk.persistent.XdAgreement
import kotlinx.dnq.query.FilteringContext

internal object ResolutionPolicyEmptyFilter : ((FilteringContext, XdAgreement) -> Unit) {
    override fun invoke(filter: FilteringContext, agreement: XdAgreement) {
        with(filter) {
            agreement.userResolutionPolicy eq null
        }
    }
}
