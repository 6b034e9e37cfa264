/*
 * Stand-in for the host's logic failure.
 */
package jetbrains.mps.webr.runtime.templateComponent

class LocalizedLogicException(cause: Exception) : RuntimeException(cause)
