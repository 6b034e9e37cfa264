/*
 * Stand-in for the host's store container: the one in-memory store of the process.
 */
package jetbrains.youtrack.core.legacy

import jetbrains.exodus.entitystore.TransientEntityStore
import kotlinx.dnq.StoreContainer

object LegacyStoreContainer : StoreContainer {
    override val store = TransientEntityStore()
}

fun flush() = LegacyStoreContainer.store.flush()
