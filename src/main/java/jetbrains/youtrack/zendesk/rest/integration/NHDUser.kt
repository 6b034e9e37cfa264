/*
 * Holds the JSON user object that a ticket sends as its requester or current actor.
 */
package jetbrains.youtrack.zendesk.rest.integration

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.zendesk.persistent.XdUserSharingInfo

@XmlRootElement(name = "user")
@XmlType(name = "NHDUser")
class NHDUser(userInfo: XdUserSharingInfo? = null) {
    @XmlElement(name = "uuid") var uuid = userInfo?.uuid
    @XmlElement(name = "name") var name = userInfo?.user?.fullName
    /**
     * Nothing in the code shown here sets role, so it is sent as null.
     */
    @XmlElement(name = "role") var role: String? = null
}
