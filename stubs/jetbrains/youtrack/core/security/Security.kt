/*
 * Stand-in for the host's permissions and operations.
 */
package jetbrains.youtrack.core.security

enum class Permission { ADMIN_READ_APP, ADMIN_UPDATE_APP }

enum class Operation { READ }
