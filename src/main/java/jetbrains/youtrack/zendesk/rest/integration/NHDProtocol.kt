/*
 * Names the HTTP headers and the version value of the ticket-sharing protocol; the version is also
 * offered as a one-element list.
 */
package jetbrains.youtrack.zendesk.rest.integration

val TICKET_SHARING_TOKEN_HEADER = "X-Ticket-Sharing-Token"
val TICKET_SHARING_VERSION_HEADER = "X-Ticket-Sharing-Version"
val TICKET_SHARING_VERSION = "1"
val TICKET_SHARING_VERSION_HEADER_VALUE = listOf(TICKET_SHARING_VERSION)
