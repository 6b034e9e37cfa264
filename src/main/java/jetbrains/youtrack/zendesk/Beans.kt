/*
 * Fetches the ticket sharing service bean from the service locator on each read.
 */
package jetbrains.youtrack.zendesk

import jetbrains.springframework.configuration.runtime.ServiceLocator

val ticketSharingInfoService: TicketSharingInfoService
    get() = ServiceLocator.getBean("ticketSharingInfoService") as TicketSharingInfoService
