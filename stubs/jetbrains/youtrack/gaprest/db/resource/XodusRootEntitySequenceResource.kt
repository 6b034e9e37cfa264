/*
 * Stand-in for the host's generic admin resource over a sequence of stored entities: list, read,
 * update and delete by id, guarded by Secured.
 */
package jetbrains.youtrack.gaprest.db.resource

import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import jetbrains.charisma.rest.JacksonObjectMapperProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.TransientEntityStore
import jetbrains.gap.resource.Secured
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity

/** Wraps stored entities in their DTOs. */
interface TypeMapping {
    fun wrap(entity: Entity): DatabaseEntity
}

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
abstract class XodusRootEntitySequenceResource(
        private val store: TransientEntityStore,
        fields: Array<String>,
        val typeMapping: TypeMapping,
        private val securityFilter: (jetbrains.gap.resource.Entity) -> Boolean
) {
    abstract fun getAll(): Sequence<DatabaseEntity>

    abstract fun doDelete(entity: DatabaseEntity)

    @GET
    fun list(): List<DatabaseEntity> = getAll().filter(securityFilter).toList()

    @GET
    @Path("{id}")
    fun get(@PathParam("id") id: String) = find(id, Secured::canAccess)

    /** Updates the entity from the JSON body, then flushes. */
    @POST
    @Path("{id}")
    fun update(@PathParam("id") id: String, body: String): DatabaseEntity {
        val entity = find(id, Secured::canUpdate) as XdDatabaseEntity
        entity.updateFrom(JacksonObjectMapperProvider().getContext(null).readValue(body, entity.javaClass))
        store.flush()
        return entity
    }

    @DELETE
    @Path("{id}")
    fun delete(@PathParam("id") id: String) {
        doDelete(find(id, Secured::canUpdate))
        store.flush()
    }

    private fun find(id: String, allowed: (Secured) -> Boolean): DatabaseEntity {
        val entity = getAll().firstOrNull { it.id == id } ?: throw NotFoundException()
        if (entity is Secured && !allowed(entity)) {
            throw ForbiddenException()
        }
        return entity
    }
}
