/*
 * Stand-in for the host's REST access to the store.
 */
package jetbrains.youtrack.gaprest

import jetbrains.youtrack.core.legacy.LegacyStoreContainer

val transientEntityStore = LegacyStoreContainer.store
