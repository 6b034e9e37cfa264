/*
 * Wraps a stored entity as the REST layer's Agreement, bound to that entity.
 */
package jetbrains.youtrack.zendesk.rest

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.resource.TypeMapping

class AgreementTypeMapping : TypeMapping {
    override fun wrap(entity: Entity): DatabaseEntity = Agreement().also { it.entity = entity }
}
