/*
 * Root resource at /networkedhelpdesk, marked @Transactional and producing XML or JSON, that hands
 * /agreements and /tickets to new sub-resource instances and answers a bare GET with an empty 200.
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Response
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource

@Path("/networkedhelpdesk")
@Transactional
@Produces(XML, JSON)
class ZendeskRootResource : Resource {
    @Path("/agreements")
    fun agreements() = AgreementsSubResource()

    @Path("/tickets")
    fun tickets() = TicketsSubResource()

    @GET
    fun get() = Response.ok().build()
}
