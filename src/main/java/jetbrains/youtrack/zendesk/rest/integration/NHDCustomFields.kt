/*
 * Wraps a map of custom field names to values for XML output; the map is held as given and may be
 * null.
 */
package jetbrains.youtrack.zendesk.rest.integration

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "zd_custom_fields")
@XmlType(name = "NHDCustomFields")
class NHDCustomFields(values: Map<String, String>? = null) {
    @XmlElement(name = "zd_custom_fields")
    var zd_custom_fields = values
}
