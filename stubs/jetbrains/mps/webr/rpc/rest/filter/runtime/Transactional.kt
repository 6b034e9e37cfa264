/*
 * Stand-in for the host's transactional marker of resources; the stand-in host runs every request
 * inside a store transaction.
 */
package jetbrains.mps.webr.rpc.rest.filter.runtime

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Transactional
