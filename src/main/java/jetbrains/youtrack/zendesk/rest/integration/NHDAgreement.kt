/*
 * Carries one agreement as the XML payload of the ticket-sharing protocol, copying each field from
 * the given XdAgreement when the object is built. Every argument defaults to null, so JAXB gets a
 * no-arg constructor. Later changes to the agreement do not show up in an object that is already
 * built.
 */
package jetbrains.youtrack.zendesk.rest.integration

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.zendesk.persistent.XdAgreement

@Suppress("unused")
@XmlRootElement(name = "agreement")
@XmlType(name = "NHDAgreement")
class NHDAgreement(private val agreement: XdAgreement? = null) {
    @field:XmlElement(name = "uuid")
    var uuid: String? = agreement?.uuid

    @field:XmlElement(name = "name")
    var name: String? = agreement?.name

    @field:XmlElement(name = "receiver_url")
    var receiver_url: String? = agreement?.receiverUrl

    @field:XmlElement(name = "sender_url")
    var sender_url: String? = agreement?.senderUrl

    @field:XmlElement(name = "access_key")
    var access_key: String? = agreement?.accessKey

    /**
     * Sent as the status entry's name in lower case, so a name ABC is written as abc; it is null
     * when there is no agreement or no status.
     */
    @field:XmlElement(name = "status")
    var status: String? = agreement?.status?.name?.toLowerCase()

    @field:XmlElement(name = "sync_tags")
    var sync_tags: Boolean? = agreement?.syncTags

    @field:XmlElement(name = "allows_public_comments")
    var allows_public_comments: Boolean? = agreement?.allowsPublicComments

    @field:XmlElement(name = "sync_custom_fields")
    var sync_custom_fields: Boolean? = agreement?.syncCustomFields

    /**
     * Never taken from the agreement; it stays null unless a caller sets it.
     */
    @field:XmlElement(name = "current_actor")
    var current_actor: NHDUser? = null
}
