/*
 * Describes one issue attachment in the shared XML by its file URL and its name.
 */
package jetbrains.youtrack.zendesk.rest.integration

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.main.fileUrl
import jetbrains.youtrack.persistent.XdIssueAttachment

@XmlRootElement(name = "attchment")
@XmlType(name = "NHDAttachment")
class NHDAttachment(attachment: XdIssueAttachment? = null) {
    /**
     * This URL is relative, because fileUrl is asked for a non-absolute form.
     */
    @field:XmlElement(name = "url")
    var url: String? = attachment?.fileUrl(absolute = false)

    @field:XmlElement(name = "filename")
    var filename: String? = attachment?.name
}
