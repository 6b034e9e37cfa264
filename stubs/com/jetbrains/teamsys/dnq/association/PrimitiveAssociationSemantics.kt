/*
 * Stand-in for the entity store library's access to named properties.
 */
package com.jetbrains.teamsys.dnq.association

import jetbrains.exodus.entitystore.Entity

object PrimitiveAssociationSemantics {
    fun get(entity: Entity, name: String, type: Class<*>, default: Any?): Any? = entity.getProperty(name)?.let(type::cast) ?: default

    fun set(entity: Entity, name: String, value: Any?, type: Class<*>) = entity.setProperty(name, value?.let(type::cast))
}
