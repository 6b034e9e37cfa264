/*
 * Serves the admin REST collection of Zendesk agreements. Listing reads every XdAgreement from the
 * store and wraps it through the type mapping. Deletion unwraps an Agreement back to its
 * persistent entity. Two helpers check the logged-in user's read or update admin permission.
 */
package jetbrains.youtrack.zendesk.rest

import javax.ws.rs.Path

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.rootSecurityFilter
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.zendesk.persistent.XdAgreement

import kotlinx.dnq.toXd

@Path("admin/integrations/zendesk/agreements")
class ZendeskAgreementsResource : XodusRootEntitySequenceResource(
            transientEntityStore,
            arrayOf(),
            AgreementTypeMapping(),
            rootSecurityFilter
) {
    /**
     * Each persistent agreement is mapped to its REST wrapper lazily, so nothing is wrapped until
     * the sequence is iterated.
     */
    override fun getAll(): Sequence<DatabaseEntity> {
        return XdAgreement.all().entityIterable.asSequence().map { typeMapping.wrap(it) }
    }

    fun assertAccess() {
        assertAccess(hasPermission(loggedInUser, Permission.ADMIN_READ_APP))
    }

    fun assertUpdateAccess() {
        assertAccess(hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP))
    }

    /**
     * Only Agreement wrappers can be deleted; any other entity type throws
     * IllegalArgumentException.
     */
    override fun doDelete(entity: DatabaseEntity) {
        when (entity) {
            is Agreement -> entity.entity.toXd<XdAgreement>().delete()
            else -> throw IllegalArgumentException()
        }
    }

}
