/*
 * Stand-in for the host's REST exception mapping.
 */
package jetbrains.mps.webr.rpc.rest.provider.exception

import javax.ws.rs.NotFoundException
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

class RESTNotFoundException(message: String) : NotFoundException(message)

/** Answers with the subclass's status and headers, after logError. */
abstract class BaseExceptionMapper<E : Throwable>(private val exceptionClass: Class<E>) : ExceptionMapper<E> {
    abstract fun getStatus(exception: E): Response.StatusType

    open fun getHeaders(exception: E?): MutableMap<String, Any> = HashMap()

    open fun logError(exception: E, status: Response.StatusType?) {
        if (shouldPrintStacktrace(status)) {
            logger.warn { "REST exception ${exceptionClass.simpleName}: ${status?.statusCode}" }
        }
    }

    /** Errors are logged, other answers not. */
    fun shouldPrintStacktrace(status: Response.StatusType?) = status == null || status.statusCode >= 400

    override fun toResponse(exception: E): Response {
        val status = getStatus(exception)
        logError(exception, status)
        return Response.status(status).apply { getHeaders(exception).forEach { (name, value) -> header(name, value) } }.build()
    }
}
