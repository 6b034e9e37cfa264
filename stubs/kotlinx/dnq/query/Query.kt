/*
 * Stand-in for the entity store library's queries: lazy views over the in-memory store, read
 * again on every iteration.
 */
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

interface XdQuery<out T : XdEntity> {
    val entityIterable: Iterable<Entity>
}

private class XdQueryImpl<T : XdEntity>(private val entities: () -> Iterable<Entity>) : XdQuery<T> {
    override val entityIterable = Iterable { entities().iterator() }
}

/** The targets of a to-many link. */
class XdMutableQuery<T : XdEntity>(private val entity: Entity, private val linkName: String) : XdQuery<T> {
    override val entityIterable = Iterable { entity.getLinks(linkName).toList().iterator() }

    fun add(value: T) = entity.addLink(linkName, value.entity)

    fun remove(value: T) = entity.deleteLink(linkName, value.entity)

    fun clear() = entity.getLinks(linkName).toList().forEach { entity.deleteLink(linkName, it) }
}

/** Gathers the outcome of a filter clause: it holds while every `eq` in it holds. */
object FilteringContext {
    private val holds = ThreadLocal<Boolean>()

    infix fun <T> T?.eq(value: T?) {
        if (this != value) {
            holds.set(false)
        }
    }

    /** Tests the item, keeping the outcome of a clause this one runs inside. */
    internal fun <T> test(clause: FilteringContext.(T) -> Unit, item: T): Boolean {
        val outer = holds.get()
        holds.set(true)
        try {
            clause(this, item)
            return holds.get()
        } finally {
            holds.set(outer)
        }
    }
}

infix fun <T> T?.eq(value: T?) = with(FilteringContext) { this@eq eq value }

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entityIterable.asSequence().map { it.toXd<T>() }

fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> Unit): XdQuery<T> =
    XdQueryImpl { entityIterable.filter { FilteringContext.test(clause, it.toXd()) } }

fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> = XdQueryImpl { entityIterable.filter(node::matches) }

fun <T : XdEntity> XdQuery<T>.exclude(value: T?): XdQuery<T> = XdQueryImpl { entityIterable.filter { it != value?.entity } }

fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = asSequence().firstOrNull()

fun <T : XdEntity> XdQuery<T>.toList(): List<T> = asSequence().toList()

fun <T : XdEntity> XdQuery<T>.isNotEmpty(): Boolean = entityIterable.any()
