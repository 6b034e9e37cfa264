/*
 * Base for helpdesk entities that carry a UUID, which is computed from the sender URL and the
 * entity's own identity.
 */
package jetbrains.youtrack.zendesk.persistent

import jetbrains.exodus.core.crypto.MessageDigestUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

abstract class HelpdeskSupport(entity: Entity) : XdEntity(entity) {
    abstract var uuid: String?

    abstract val senderUrl: String

    fun generateAndSetUUID() {
        // Hashes the sender URL, entity type and entity id together with SHA-1, so entities of
        // different types or ids get different values.
        uuid = MessageDigestUtil.sha1(senderUrl + entity.type + entity.toIdString())
    }

    companion object : XdNaturalEntityType<HelpdeskSupport>(storeContainer = LegacyStoreContainer)
}
