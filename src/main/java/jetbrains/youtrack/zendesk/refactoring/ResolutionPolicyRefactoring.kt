/*
 * After service initialisation, assigns the CREATE_NEW user resolution policy, in one transaction,
 * to every agreement that ResolutionPolicyEmptyFilter selects.
 */
package jetbrains.youtrack.zendesk.refactoring

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import jetbrains.youtrack.zendesk.persistent.XdUserResolutionPolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
class ResolutionPolicyRefactoring : ServiceLocatorAdapter() {
    /**
     * Agreements stored before user resolution policies existed get CREATE_NEW.
     */
    override fun onAfterInit() {
        transientEntityStore.transactional {
            // toList materialises the matches before the loop, so the loop does not iterate a
            // query whose matched property it is changing.
            XdAgreement.filter(ResolutionPolicyEmptyFilter).toList().forEach {
                it.userResolutionPolicy = XdUserResolutionPolicy.CREATE_NEW
            }
        }
    }
}
