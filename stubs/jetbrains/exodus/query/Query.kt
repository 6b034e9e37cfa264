/*
 * Stand-in for the entity store library's query nodes: each one tests a stored entity.
 */
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

abstract class NodeBase {
    abstract fun matches(entity: Entity): Boolean
}

class PropertyEqual(private val name: String, private val value: Any?) : NodeBase() {
    override fun matches(entity: Entity) = entity.getProperty(name) == value
}

class PropertyNotNull(private val name: String) : NodeBase() {
    override fun matches(entity: Entity) = entity.getProperty(name) != null
}
