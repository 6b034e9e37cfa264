/*
 * Registers a provider mapping UnprocessableEntityException to the custom 422 status, leaving
 * logging and response building to BaseExceptionMapper.
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

import javax.ws.rs.core.Response
import javax.ws.rs.ext.Provider
import jetbrains.mps.webr.rpc.rest.provider.exception.BaseExceptionMapper
import org.springframework.stereotype.Component

@Provider
@Component
class UnprocessableEntityExceptionMapper : BaseExceptionMapper<UnprocessableEntityException>(UnprocessableEntityException::class.java) {

    override fun getStatus(exception: UnprocessableEntityException): Response.StatusType = ResponseStatus.UNPROCESSABLE_ENTITY
}
