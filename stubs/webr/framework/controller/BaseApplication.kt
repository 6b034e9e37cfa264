/*
 * Stand-in for the host's web application: the request each thread serves.
 */
package webr.framework.controller

import jetbrains.exodus.entitystore.Entity

class Request(val method: String, val requestURI: String, val user: Entity?) {
    private val attributes = HashMap<String, Any?>()

    fun getAttribute(name: String) = attributes[name]

    fun setAttribute(name: String, value: Any?) {
        attributes[name] = value
    }
}

object BaseApplication {
    private val current = ThreadLocal<Request>()

    fun getRequest(): Request = current.get()

    fun findRequest(): Request? = current.get()

    fun <T> serve(request: Request, block: () -> T): T {
        current.set(request)
        try {
            return block()
        } finally {
            current.remove()
        }
    }
}
