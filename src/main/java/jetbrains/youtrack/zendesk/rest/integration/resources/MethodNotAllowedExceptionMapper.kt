/*
 * Maps NotAllowedException to a 405 response, and when shouldPrintStacktrace accepts that status,
 * logs a warning with the exception plus the HTTP method and URI of the current request.
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

import javax.ws.rs.NotAllowedException
import javax.ws.rs.core.Response
import javax.ws.rs.ext.Provider
import jetbrains.mps.webr.rpc.rest.provider.exception.BaseExceptionMapper
import mu.KLogging
import org.springframework.stereotype.Component
import webr.framework.controller.BaseApplication

@Provider
@Component
class MethodNotAllowedExceptionMapper : BaseExceptionMapper<NotAllowedException>(NotAllowedException::class.java) {

    override fun getStatus(exception: NotAllowedException): Response.StatusType = Response.Status.METHOD_NOT_ALLOWED

    override fun logError(exception: NotAllowedException, status: Response.StatusType?) {
        if (shouldPrintStacktrace(status)) {
            BaseApplication.getRequest().let { request ->
                logger.warn(exception) { "REST exception for URL: ${request.method} ${request.requestURI}" }
            }
        }
    }

    /**
     * Supplies the logger used by logError.
     */
    companion object : KLogging()
}
