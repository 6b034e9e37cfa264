/*
 * Stand-in for the host's DTO bound to a stored entity; one read from JSON is not bound and
 * remembers what it was given.
 */
package jetbrains.youtrack.gaprest.db

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import jetbrains.exodus.entitystore.Entity
import kotlin.reflect.KProperty

@JsonIgnoreProperties(value = ["xdEntity"], ignoreUnknown = true)
abstract class DatabaseEntity : jetbrains.gap.resource.Entity {
    @JsonIgnore
    lateinit var entity: Entity

    @get:JsonIgnore
    internal val given = HashMap<String, Any?>()

    fun bound() = ::entity.isInitialized

    open var id: String?
        get() = if (bound()) entity.toIdString() else given["id"] as String?
        set(value) {
            given["id"] = value
        }

    fun provides(property: KProperty<*>) = property.name in given
}
