/*
 * Sends agreement and ticket updates from this side to the remote endpoint as JSON PUT requests.
 * putAgreement and putTicket each build a request for a path under the agreement's base target and
 * hand it, with a payload object, to put. put adds headers, sends the request, and turns a non-2xx
 * status into an exception. Every failure, whether an HTTP error or a transport error, reaches
 * callers as a LocalizedLogicException.
 */
package jetbrains.youtrack.zendesk.rest.integration

import javax.ws.rs.client.Client
import javax.ws.rs.client.ClientBuilder
import javax.ws.rs.client.Entity
import javax.ws.rs.client.Invocation
import javax.ws.rs.client.WebTarget
import javax.ws.rs.core.Response

import jetbrains.charisma.rest.JacksonObjectMapperProvider
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import jetbrains.youtrack.zendesk.persistent.XdTicketSharingInfo
import jetbrains.youtrack.zendesk.rest.integration.resources.JSON

import mu.KLogging

import org.glassfish.jersey.jackson.JacksonFeature

/**
 * All instances share one Client; each is bound to the agreement's senderUrl once at construction;
 * a later senderUrl change needs a new instance.
 */
internal class NHDRest(private val agreement: XdAgreement) {
    companion object : KLogging() {
        private fun newClient(): Client {
            val builder = ClientBuilder.newBuilder()
            // Registering Jackson here lets Entity.json serialize the NHD payload classes.
            builder.register(JacksonObjectMapperProvider::class.java)
            builder.register(JacksonFeature::class.java)
            return builder.build()
        }

        private val client = newClient()
    }

    private val webTarget: WebTarget = client.target(agreement.senderUrl)

    /**
     * This is a getter, so each access builds a new Invocation.Builder instead of reusing one.
     */
    private val agreementBuilder
        get() = webTarget.path("/agreements/${agreement.uuid}").request()

    fun putAgreement() =
        put(agreementBuilder, NHDAgreement(agreement)) { "can't update agreement ${agreement.uuid}" }

    fun putTicket(sharingInfo: XdTicketSharingInfo, ignoreStatus: Boolean) {
        val builder = webTarget.path("/tickets/${sharingInfo.uuid}").request()
        return put(builder, NHDTicket(sharingInfo, ignoreStatus)) { "can't update ticket ${sharingInfo.uuid}" }
    }

    private fun put(builder: Invocation.Builder, body: Any?, errorMessage: () -> String) {
        try {
            // The sharing token is always sent, because every call here passes true.
            builder.addHeaders(true)
            val response = builder.put(Entity.json(body))
            val statusInfo = response.statusInfo
            if (statusInfo.family != Response.Status.Family.SUCCESSFUL) {
                // For a 404 with body "x", the message reads "can't update ticket <uuid> -
                // receiving 404 code with: \n x". If the body can't be read, "unknown body" is
                // used instead.
                val message = errorMessage() + " - receiving " + response.status +" code with: \n " + try {
                    response.readEntity(String::class.java)
                } catch (e: Exception) {
                    "unknown body"
                }
                logger.warn(message)
                throw Exception(message)
            }
            response.close()
        } catch (e: Exception) {
            // This catch also wraps the exception thrown above, so callers see one exception type
            // for both HTTP failures and transport failures.
            throw LocalizedLogicException(e)
        }
    }

    private fun Invocation.Builder.addHeaders(includeSharingToken: Boolean) {
        if (includeSharingToken) {
            // The token has the form "<uuid>:<accessKey>".
            header(TICKET_SHARING_TOKEN_HEADER, agreement.uuid + ":" + agreement.accessKey)
        }
        header("Content-Type", JSON)
    }
}
