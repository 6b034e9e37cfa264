/*
 * Turns a URL path segment into the stored XdAgreement whose uuid equals it, for parameters marked
 * with the agreementByUuid transformer; an unknown uuid becomes a REST not-found error.
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import org.springframework.stereotype.Component

@Component("zendesk.AgreementByUuidRestStringReader")
class AgreementByUuidRestStringReader : TransformerStringReader<XdAgreement>("agreementByUuid") {
  override fun fromString(source: String): XdAgreement {
    // The query runs inside a transaction on the transient store.
    return DnqUtils.getTransientStore().transactional {
      XdAgreement.filter { it.uuid.eq(source) }.firstOrNull()
        ?: throw RESTNotFoundException("Agreement with uuid [ $source ] not found.")
    }
  }
}
