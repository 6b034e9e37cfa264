/*
 * Stand-in for the host's group licence rule: this licence refuses permitted-group changes.
 */
package jetbrains.charisma.persistence.security

object UserGroupImpl {
    fun isPermittedGroupChangeAllowed() = false
}
