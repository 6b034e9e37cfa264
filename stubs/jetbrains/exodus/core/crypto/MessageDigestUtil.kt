/*
 * Stand-in for the entity store library's digest helper.
 */
package jetbrains.exodus.core.crypto

import java.security.MessageDigest

object MessageDigestUtil {
    /** The SHA-1 digest of the UTF-8 bytes, as lower-case hex. */
    fun sha1(value: String): String =
        MessageDigest.getInstance("SHA-1").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
