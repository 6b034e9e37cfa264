/*
 * Stand-in for the entity store library's typed entities: wrappers over the in-memory store,
 * with property and link delegates.
 */
package kotlinx.dnq

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.TransientEntityStore
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery

interface StoreContainer {
    val store: TransientEntityStore
}

abstract class XdEntity(val entity: Entity) {
    open fun destructor() {}

    /**
     * Runs the destructor, then deletes what links here with CASCADE and drops other links here;
     * a FAIL link that still holds refuses the delete.
     */
    fun delete() {
        val store = entity.store
        if (store.getEntity(entity.toIdString()) !== entity) {
            return
        }
        destructor()
        val incoming = store.linksTo(entity)
        val failing = entity.links.filter { it.value.isNotEmpty() && onDeletePolicies[it.key] == OnDeletePolicy.FAIL }.keys +
                incoming.filter { onTargetDeletePolicies[it.second] == OnDeletePolicy.FAIL }.map { it.second }
        check(failing.isEmpty()) { "$entity can't be deleted while linked by $failing" }
        store.remove(entity)
        incoming.forEach { (source, link) ->
            if (onTargetDeletePolicies[link] == OnDeletePolicy.CASCADE) source.toXd<XdEntity>().delete() else source.deleteLink(link, entity)
        }
    }

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity

    override fun hashCode() = entity.hashCode()

    override fun toString() = entity.toString()
}

private val wrappers = ConcurrentHashMap<String, (Entity) -> XdEntity>()
private val onDeletePolicies = ConcurrentHashMap<String, OnDeletePolicy>()
private val onTargetDeletePolicies = ConcurrentHashMap<String, OnDeletePolicy>()

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> Entity.toXd(): T = wrappers.getValue(type)(this) as T

abstract class XdEntityType<T : XdEntity>(entityType: String?, val storeContainer: StoreContainer) : XdQuery<T> {
    val entityType: String = entityType ?: javaClass.enclosingClass.simpleName

    init {
        val constructor = javaClass.enclosingClass.getConstructor(Entity::class.java)
        wrappers[this.entityType] = { constructor.newInstance(it) as XdEntity }
    }

    override val entityIterable: Iterable<Entity>
        get() = storeContainer.store.getEntities(entityType)

    fun all(): XdQuery<T> = this

    /** Creates the entity, runs the block on it, then the added listeners. */
    open fun new(init: T.() -> Unit = {}): T {
        val entity = storeContainer.store.newEntity(entityType)
        return entity.toXd<T>().apply(init).also { storeContainer.store.added(entity) }
    }
}

open class XdNaturalEntityType<T : XdEntity>(entityType: String? = null, storeContainer: StoreContainer) :
        XdEntityType<T>(entityType, storeContainer)

open class XdEnumEntity(entity: Entity) : XdEntity(entity) {
    val name: String
        get() = entity.getProperty("name") as String
}

private class Property<V>(private val default: V, private val read: (Any) -> V, private val write: (V) -> Any?) :
        ReadWriteProperty<XdEntity, V> {
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) =
        thisRef.entity.getProperty(property.name)?.let(read) ?: default

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: V) =
        thisRef.entity.setProperty(property.name, write(value))
}

private fun <V> xdProp(default: V) = Property(default, { @Suppress("UNCHECKED_CAST") (it as V) }, { it })

fun xdStringProp(): ReadWriteProperty<XdEntity, String?> = xdProp(null)

/**
 * An unset value reads here as an empty string, and nothing checks it when the store flushes. This
 * is unlike the entity store library, where a required property left unset fails the constraint
 * check on flush.
 */
fun xdRequiredStringProp(): ReadWriteProperty<XdEntity, String> = xdProp("")

fun xdBooleanProp(): ReadWriteProperty<XdEntity, Boolean> = xdProp(false)

fun xdIntProp(): ReadWriteProperty<XdEntity, Int> = xdProp(0)

fun xdLongProp(): ReadWriteProperty<XdEntity, Long> = xdProp(0L)

/** Kept as bytes; each read gives a fresh stream. */
fun xdBlobProp(): ReadWriteProperty<XdEntity, InputStream?> =
    Property(null, { ByteArrayInputStream(it as ByteArray) }, { it?.readBytes() })

/** A to-one link; with an opposite, the target's link back is kept in step. */
private class Link<T>(
        private val dbPropertyName: String?,
        private val dbOppositePropertyName: String?,
        onDelete: OnDeletePolicy?,
        onTargetDelete: OnDeletePolicy?
) : ReadWriteProperty<XdEntity, T> {
    private val policies = listOfNotNull(onDelete?.let { onDeletePolicies to it }, onTargetDelete?.let { onTargetDeletePolicies to it })

    init {
        dbPropertyName?.let(::register)
    }

    private fun register(name: String) = policies.forEach { (map, policy) -> map[name] = policy }

    private fun name(property: KProperty<*>) = dbPropertyName ?: property.name.also(::register)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) =
        thisRef.entity.getLink(name(property))?.toXd<XdEntity>() as T

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) {
        val name = name(property)
        val target = (value as XdEntity?)?.entity
        val old = thisRef.entity.getLink(name)
        if (old == target) {
            return
        }
        dbOppositePropertyName?.let { opposite ->
            old?.takeIf { it.getLink(opposite) == thisRef.entity }?.setLink(opposite, null)
            target?.getLink(opposite)?.setLink(name, null)
            target?.setLink(opposite, thisRef.entity)
        }
        thisRef.entity.setLink(name, target)
    }
}

fun <T : XdEntity> xdLink1(
        entityType: XdEntityType<T>,
        dbPropertyName: String? = null,
        onDelete: OnDeletePolicy? = null,
        onTargetDelete: OnDeletePolicy? = null
): ReadWriteProperty<XdEntity, T> = Link(dbPropertyName, null, onDelete, onTargetDelete)

fun <T : XdEntity> xdLink1(
        opposite: KProperty1<T, *>,
        dbPropertyName: String? = null,
        dbOppositePropertyName: String? = null,
        onDelete: OnDeletePolicy? = null,
        onTargetDelete: OnDeletePolicy? = null
): ReadWriteProperty<XdEntity, T> = Link(dbPropertyName, dbOppositePropertyName, onDelete, onTargetDelete)

fun <T : XdEntity> xdLink0_1(
        entityType: XdEntityType<T>,
        dbPropertyName: String? = null,
        onDelete: OnDeletePolicy? = null,
        onTargetDelete: OnDeletePolicy? = null
): ReadWriteProperty<XdEntity, T?> = Link(dbPropertyName, null, onDelete, onTargetDelete)

fun <T : XdEntity> xdLink0_1(
        opposite: KProperty1<T, *>,
        dbPropertyName: String? = null,
        dbOppositePropertyName: String? = null,
        onDelete: OnDeletePolicy? = null,
        onTargetDelete: OnDeletePolicy? = null
): ReadWriteProperty<XdEntity, T?> = Link(dbPropertyName, dbOppositePropertyName, onDelete, onTargetDelete)

fun <T : XdEntity> xdLink0_N(entityType: XdEntityType<T>): ReadOnlyProperty<XdEntity, XdMutableQuery<T>> =
    ReadOnlyProperty { thisRef, property -> XdMutableQuery(thisRef.entity, property.name) }
