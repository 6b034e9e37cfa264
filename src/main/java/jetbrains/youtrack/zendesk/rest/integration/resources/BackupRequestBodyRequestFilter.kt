/*
 * Copies the whole request body into memory and saves it as a UTF-8 string under a request
 * attribute before the resource reads it.
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

import java.io.ByteArrayOutputStream
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import webr.framework.controller.BaseApplication

class BackupRequestBodyRequestFilter : ContainerRequestFilter {

    companion object {
        val REQUEST_ATTRIBUTE_NAME = "ZENDESK_BROKEN_ENTITY_REPRESENTATION"
    }

    override fun filter(context: ContainerRequestContext) {
        val buffer = ByteArrayOutputStream()
        context.entityStream.use { it.copyTo(buffer) }
        val bytes = buffer.toByteArray()
        BaseApplication.getRequest().setAttribute(REQUEST_ATTRIBUTE_NAME, String(bytes, Charsets.UTF_8))
        // Copying consumed and closed the original stream, so the saved bytes must replace it for
        // later readers.
        context.entityStream = bytes.inputStream()
    }
}
