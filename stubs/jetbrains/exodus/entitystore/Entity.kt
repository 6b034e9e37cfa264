/*
 * Stand-in for the entity store library's Entity and its transient store: everything is kept in
 * memory, one object per stored entity, and one re-entrant lock guards the whole store.
 */
package jetbrains.exodus.entitystore

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class Entity internal constructor(val type: String, private val id: String, val store: TransientEntityStore) {
    internal var properties = HashMap<String, Any>()
    internal var links = HashMap<String, LinkedHashSet<Entity>>()

    fun toIdString() = id

    fun getProperty(name: String): Any? = properties[name]

    fun setProperty(name: String, value: Any?) {
        store.changing(this)
        if (value == null) properties.remove(name) else properties[name] = value
    }

    fun getLinks(name: String): Set<Entity> = links[name].orEmpty()

    fun getLink(name: String): Entity? = links[name]?.firstOrNull()

    fun setLink(name: String, target: Entity?) {
        store.changing(this)
        links.remove(name)
        target?.let { addLink(name, it) }
    }

    fun addLink(name: String, target: Entity) {
        store.changing(this)
        links.getOrPut(name) { LinkedHashSet() }.add(target)
    }

    fun deleteLink(name: String, target: Entity) {
        store.changing(this)
        links[name]?.remove(target)
    }

    /** A detached copy holding this entity's state as it is now. */
    internal fun copy() = Entity(type, id, store).also { copy ->
        copy.properties = HashMap(properties)
        copy.links = HashMap(links.mapValues { LinkedHashSet(it.value) })
    }

    override fun toString() = "$type[$id]"
}

class TransientEntityStore {
    private class Listener(val added: (Entity) -> Unit, val updated: (Entity, Entity) -> Unit)

    private val lock = ReentrantLock()
    private var depth = 0
    private val entities = LinkedHashMap<String, Entity>()
    private val typeIds = HashMap<String, Int>()
    private var lastId = 0L
    private val listeners = HashMap<String, MutableList<Listener>>()
    private val fresh = HashSet<Entity>()
    private val before = LinkedHashMap<Entity, Entity>()

    /** Runs the block under the store-wide lock; the outermost block flushes when it ends. */
    fun <T> transactional(block: () -> T): T = lock.withLock {
        depth++
        try {
            block().also { if (depth == 1) flush() }
        } finally {
            if (--depth == 0) before.clear()
        }
    }

    /** Tells the listeners of each entity changed since the last flush, with its state from before. */
    fun flush() = lock.withLock {
        val changed = before.entries.toList()
        before.clear()
        fresh.clear()
        changed.filter { entities[it.key.toIdString()] === it.key }.forEach { (current, old) ->
            listeners[current.type]?.forEach { it.updated(old, current) }
        }
    }

    /**
     * Drops what changed since the last flush and tells no listener: new entities go, changed and
     * deleted ones get their earlier state back.
     */
    fun rollback() = lock.withLock {
        fresh.forEach { entities.remove(it.toIdString()) }
        before.forEach { (current, old) ->
            current.properties = old.properties
            current.links = old.links
            entities[current.toIdString()] = current
        }
        before.clear()
        fresh.clear()
    }

    /** Keeps a new entity through a rollback, as if it had been flushed. */
    fun keep(entity: Entity) = lock.withLock { fresh.remove(entity) }

    fun newEntity(type: String): Entity = lock.withLock {
        val typeId = typeIds.getOrPut(type) { typeIds.size }
        Entity(type, "$typeId-${++lastId}", this).also {
            entities[it.toIdString()] = it
            fresh.add(it)
        }
    }

    /** Runs the added listeners of the entity's type. */
    fun added(entity: Entity) = listeners[entity.type]?.forEach { it.added(entity) }

    fun addListener(type: String, added: (Entity) -> Unit, updated: (Entity, Entity) -> Unit) {
        listeners.getOrPut(type) { mutableListOf() }.add(Listener(added, updated))
    }

    fun getEntities(type: String): List<Entity> = lock.withLock { entities.values.filter { it.type == type } }

    fun getEntity(id: String): Entity? = entities[id]

    /** The stored entities that link to the target, each with the names of those links. */
    fun linksTo(target: Entity): List<Pair<Entity, String>> = lock.withLock {
        entities.values.flatMap { source -> source.links.filterValues { target in it }.keys.map { source to it } }
    }

    fun remove(entity: Entity) = lock.withLock {
        changing(entity)
        entities.remove(entity.toIdString())
    }

    internal fun changing(entity: Entity) {
        if (entity !in fresh && entity !in before && entities[entity.toIdString()] === entity) {
            before[entity] = entity.copy()
        }
    }
}
