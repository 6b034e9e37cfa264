/*
 * Creates, updates and reads agreements addressed by a uuid path segment. POST checks an
 * NHDAgreement DTO and stores a new XdAgreement. PUT applies selected DTO fields to an agreement
 * that the agreementByUuid transformer resolves from the path. GET turns a stored agreement back
 * into a DTO. Bad input is logged as a warning and rejected with UnprocessableEntityException.
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.Response

import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import jetbrains.youtrack.zendesk.persistent.XdAgreementStatus
import jetbrains.youtrack.zendesk.rest.integration.NHDAgreement

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

import mu.KLogging

import webr.framework.url.UrlUtil

@Transactional
class AgreementsSubResource : Resource {
  companion object : KLogging()

  @POST
  @Path("/{agreementUuid}")
  @Consumes(XML, JSON)
  fun postAgreementUuid(@PathParam("agreementUuid") agreementUuid: String, agreement: NHDAgreement?): Response {
    /**
     * The body must exist and its uuid must equal the path segment; name, access_key,
     * receiver_url, sender_url and status must all be non-empty. These checks run before any
     * lookup, and the non-null assertions further down rely on them.
     */
    if (agreement == null || agreementUuid != agreement.uuid ||
      agreement.name.isNullOrEmpty() ||
      agreement.access_key.isNullOrEmpty() ||
      agreement.receiver_url.isNullOrEmpty() ||
      agreement.sender_url.isNullOrEmpty() ||
      agreement.status.isNullOrEmpty()) {
      logger.warn {
        "Impossible to create agreement from DTO: agreement uuid does not match url parameter " +
          "or some of the mandatory fields are empty. Use JSON format to avoid this error."
      }
      throw UnprocessableEntityException()
    }
    /**
     * POST only creates, so a repeated POST with a known uuid is rejected instead of overwriting
     * the agreement.
     */
    val existingAgreement = XdAgreement.filter { it.uuid.eq(agreementUuid) }.firstOrNull()

    if (existingAgreement != null) {
      logger.warn {
        "POST request failed. Agreement with id: $agreementUuid already exists. Use PUT method to update an agreement."
      }
      throw UnprocessableEntityException()
    } else {
      // The DTO status is upper-cased before matching, so "abc" finds a status named ABC; an
      // unknown name stores nothing and is rejected.
      val statusEntity = XdAgreementStatus.filter { it.name.eq(agreement.status?.toUpperCase()) }.firstOrNull()
      if (statusEntity != null) {
        XdAgreement.new {
          uuid = agreementUuid
          accessKey = agreement.access_key
          name = agreement.name!!
          receiverUrl = agreement.receiver_url!!
          senderUrl = agreement.sender_url!!
          status = statusEntity
          // Missing boolean flags default to false.
          syncTags = agreement.sync_tags ?: false
          syncCustomFields = agreement.sync_custom_fields ?: false
          allowsPublicComments = agreement.allows_public_comments ?: false
        }
        // The Location header points at agreements/<uuid> under the networkedhelpdesk REST root.
        return Response.status(Response.Status.CREATED)
          .header(
            "Location", UrlUtil.getRestPathUri("networkedhelpdesk")
            .addPathElementsEncoded("agreements")
            .addPathElements(agreementUuid)
            .addQueryParameters()
          )
          .build()
      } else {
        throw UnprocessableEntityException()
      }
    }
  }

  @PUT
  @Path("/{agreement}")
  @Consumes(JSON)
  fun putAgreement(
    @PathParam("agreement") @Transformer("agreementByUuid") agreement: XdAgreement,
    newAgreement: NHDAgreement
  ): Response {

    // The stored uuid is never null because the lookup matched on it, so a DTO with a missing or
    // different uuid is rejected before any field changes.
    if (agreement.uuid != newAgreement.uuid) {
      logger.warn {
        "Agreement UUID passed in a DTO object differs from agreement UUID in URI. " +
          " Agreement object: $newAgreement oldAgreement: $agreement"
      }
      throw UnprocessableEntityException()
    }

    // PUT cannot change the sender or receiver URL: a null value leaves it as it is, and any
    // different value is rejected.
    if (newAgreement.sender_url != null && newAgreement.sender_url != agreement.senderUrl) {
      logger.warn {
        "Can not perform a PUT request because sender URL of agreement object differs from the sender URL of agreement resource. " +
          " Agreement object: $newAgreement oldAgreement: $agreement"
      }
      throw UnprocessableEntityException()
    }

    if (newAgreement.receiver_url != null && newAgreement.receiver_url != agreement.receiverUrl) {
      logger.warn {
        "Can not perform a PUT request because receiver URL of agreement object differs from the receiver URL of agreement resource. " +
          " Agreement object: $newAgreement oldAgreement: $agreement"
      }
      throw UnprocessableEntityException()
    }

    // Status is the only update that can fail, and it is checked before the access key and name
    // are written.
    if (newAgreement.status != null) {
      logger.info { "Agreement status was submitted: ${newAgreement.status}" }
      val statusEntity =
        XdAgreementStatus.filter { it.name.eq(newAgreement.status?.toUpperCase()) }.firstOrNull()

      if (statusEntity != null) {
        agreement.status = statusEntity
      } else {
        throw UnprocessableEntityException()
      }
    }

    // A null access key or name means no change, but an empty string still overwrites the stored
    // value.
    if (newAgreement.access_key != null) {
      agreement.accessKey = newAgreement.access_key
    }

    newAgreement.name?.let { agreement.name = it }
    return Response.ok().build()
  }

  @GET
  @Path("/{agreement}")
  @Produces(JSON)
  fun getAgreement(@PathParam("agreement") @Transformer("agreementByUuid") agreement: XdAgreement): NHDAgreement {
    return NHDAgreement(agreement)
  }
}
