/*
 * Stand-in for the entity store library's entity listeners: added right after `new`'s block,
 * updated at flush with the entity's state from before.
 */
package kotlinx.dnq.listener

import jetbrains.exodus.entitystore.TransientEntityStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd

interface XdEntityListener<in T : XdEntity> {
    fun addedSync(added: T) {}

    fun updatedSync(old: T, current: T) {}
}

fun <T : XdEntity> XdEntityType<T>.addListener(store: TransientEntityStore, listener: XdEntityListener<T>) =
    store.addListener(entityType, { listener.addedSync(it.toXd()) }, { old, current -> listener.updatedSync(old.toXd(), current.toXd()) })
