/*
 * Turns an AuthenticationException into a 401 Unauthorized response. It adds a WWW-Authenticate
 * header with the X-Ticket-Sharing scheme to the headers the base mapper supplies.
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

import javax.ws.rs.core.Response
import javax.ws.rs.ext.Provider

import jetbrains.mps.webr.rpc.rest.provider.exception.BaseExceptionMapper

import org.springframework.stereotype.Component

@Provider
@Component
class AuthenticationExceptionMapper : BaseExceptionMapper<AuthenticationException>(AuthenticationException::class.java) {
  override fun getStatus(exception: AuthenticationException): Response.StatusType = Response.Status.UNAUTHORIZED

  /**
   * The base headers are copied into a new HashMap before the header is added, so the base
   * mapper's own map stays unchanged.
   */
  override fun getHeaders(exception: AuthenticationException?): MutableMap<String, Any> =
    HashMap(super.getHeaders(exception)).apply { put(WWW_AUTHENTICATE_HEADER, WWW_AUTHENTICATE_HEADER_VALUE) }

  companion object {
    private val WWW_AUTHENTICATE_HEADER = "WWW-Authenticate"
    private val WWW_AUTHENTICATE_HEADER_VALUE = "X-Ticket-Sharing"
  }
}
