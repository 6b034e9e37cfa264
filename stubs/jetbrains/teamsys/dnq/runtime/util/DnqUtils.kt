/*
 * Stand-in for the entity store library's access to the store.
 */
package jetbrains.teamsys.dnq.runtime.util

import jetbrains.youtrack.core.legacy.LegacyStoreContainer

object DnqUtils {
    fun getTransientStore() = LegacyStoreContainer.store
}
