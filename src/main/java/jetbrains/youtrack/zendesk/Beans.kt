package jetbrains.youtrack.zendesk

import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getTicketSharingInfoService(): TicketSharingInfoService =
        ServiceLocator.getBean("ticketSharingInfoService") as TicketSharingInfoService
