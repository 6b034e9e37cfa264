/*
 * Serves a help desk's ticket-sharing REST calls by creating, updating, reading and deleting the
 * shared tickets that are mirrored as issues. Every endpoint first resolves the sharing agreement
 * from the ticket sharing token header and answers 403 when there is none. Creation makes a
 * sharing record and an issue as the resolved requester, then imports the description, custom
 * fields, comments and tags and syncs the result back; updates apply the same steps as the
 * ticket's current actor. Writes run inside runWithFlushAs, which sets a temporary principal and
 * flushes, and comment imports run while the event listener ignores the current thread. A
 * WorkflowException becomes a 422 response.
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

import java.net.URL

import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.core.Response

import jetbrains.charisma.event.EventIssueListener
import jetbrains.charisma.workflow.exceptions.WorkflowException
import jetbrains.charisma.eventSource.eventImporter
import jetbrains.charisma.eventSource.importAddEvent
import jetbrains.charisma.main.principalManager
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.commands.CommandService
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import jetbrains.youtrack.zendesk.persistent.XdTicketSharingInfo
import jetbrains.youtrack.zendesk.persistent.requestedAt
import jetbrains.youtrack.zendesk.persistent.ticketInfo
import jetbrains.youtrack.zendesk.persistent.zendeskCommentUUID
import jetbrains.youtrack.zendesk.persistent.toZendeskTimestamp
import jetbrains.youtrack.zendesk.rest.integration.NHDAttachment
import jetbrains.youtrack.zendesk.rest.integration.NHDComment
import jetbrains.youtrack.zendesk.rest.integration.NHDTicket
import jetbrains.youtrack.zendesk.rest.integration.TICKET_SHARING_TOKEN_HEADER
import jetbrains.youtrack.zendesk.ticketSharingInfoService

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

import mu.KLogging

import org.apache.commons.fileupload.disk.DiskFileItem

import webr.framework.controller.BaseApplication
import webr.framework.url.UrlUtil

@Transactional
@BackupRequestBody
class TicketsSubResource : Resource {
    companion object : KLogging()
    /**
     * Both services are looked up from the ServiceLocator on every access, not cached in the
     * resource.
     */
    private val commandService: CommandService
        get() = ServiceLocator.getBean("commandService") as CommandService
    private val eventIssueListener: EventIssueListener
        get() = ServiceLocator.getBean("eventIssueListener") as EventIssueListener

    @POST
    @Path("/{ticketUid}")
    @Consumes(JSON)
    fun newTicket(@PathParam("ticketUid") ticketUid: String, ticket: NHDTicket, @Context headers: HttpHeaders): Response {
        // A uuid that already has a sharing record is rejected with 422, so posting the same
        // ticket twice cannot create a second issue.
        val existingSharingInfo = XdTicketSharingInfo.filter { it.uuid eq ticketUid }.firstOrNull()
        if (existingSharingInfo != null) {
            logger.info { "ticket sharing info already found by '$ticketUid'" }
            throw UnprocessableEntityException()
        }
        // NHD ticket uuid and ticket parameter uuid should be equal
        if (ticketUid != ticket.uuid) {
            logger.info { "incoming ticket info mismatch: '$ticketUid' and '${ticket.uuid}'" }
            throw UnprocessableEntityException()
        }

        // The agreement is resolved only after both 422 checks, so a duplicate or mismatched body
        // is rejected before the token is examined.
        val agreement = findAgreement(headers)
        // The event listener ignores this thread while the ticket is imported; the finally block
        // removes the mark so a failed import does not leave the thread ignored.
        eventIssueListener.addIgnoreThread()
        return try {
            val sharingInfo = newSharingInfo(agreement, ticket)
            ticketSharingInfoService.syncWithZendesk(sharingInfo.issue, sharingInfo.issue.reporter)
            // The Location header points at the new record, e.g. uuid "u1" gives the
            // networkedhelpdesk REST path followed by /tickets/u1.
            val pathUri = UrlUtil.getRestPathUri("networkedhelpdesk").addPathElementsEncoded("tickets").addPathElements(sharingInfo.uuid).addQueryParameters()
            Response.status(Response.Status.CREATED).header("Location", pathUri).build()
        } catch (e: WorkflowException) {
            logger.error(e) { "workflow prevents to create new issue from ticket ${ticket.original_id}" }
            Response.status(ResponseStatus.UNPROCESSABLE_ENTITY).build()
        } finally {
            eventIssueListener.removeIgnoreThread()
        }
    }

    @PUT
    @Path("/{sharingInfo}")
    fun updateTicket(@Transformer("ticketByUuid") @PathParam("sharingInfo") sharingInfo: XdTicketSharingInfo, ticket: NHDTicket, @Context headers: HttpHeaders): Response {
        if (sharingInfo.uuid != ticket.uuid) {
            logger.info { "incoming ticket info mismatch: '${sharingInfo.uuid}' and '${ticket.uuid}'" }
            throw UnprocessableEntityException()
        }

        val agreement = findAgreement(headers)
        // Updates are performed as the ticket's current actor; a ticket whose actor cannot be
        // resolved is rejected with 422 before anything changes.
        val actor = agreement.resolveUser(ticket.current_actor?.uuid, ticket.current_actor?.name)
        if (actor == null) {
            logger.info { "can't resolve user by zendesk uuid '${ticket.current_actor?.uuid}' and name '${ticket.current_actor?.name}'" }
            throw UnprocessableEntityException()
        }

        actor.runWithFlushAs {
            val issue = sharingInfo.issue
            try {
                // A null subject or status leaves the stored value unchanged, so partial updates
                // do not clear fields.
                if (ticket.subject != null) {
                    issue.summary = ticket.subject
                }
                // Captured before the status is overwritten below, because the sync decision needs
                // the previous value.
                val wasOpen = sharingInfo.status == XdTicketSharingInfo.OPEN_STATUS
                if (ticket.status != null) {
                    sharingInfo.status = ticket.status
                }
                processCustomFields(agreement, ticket, issue)

                eventIssueListener.addIgnoreThread()
                try {
                    processComments(sharingInfo, ticket)
                    // Flushing inside the ignored section keeps the comment changes out of the
                    // listener.
                    flush()
                } finally {
                    eventIssueListener.removeIgnoreThread()
                }
                if (agreement.syncTags) {
                    sharingInfo.tags = ticket.tags
                    sharingInfo.updatedByNhd = System.currentTimeMillis()
                }
                flush()

                // True only when the ticket was open and is still open, e.g. stored open and
                // incoming open gives true, while stored pending and incoming open gives false.
                val ignoreOpenStatus = ticket.status == XdTicketSharingInfo.OPEN_STATUS && wasOpen
                ticketSharingInfoService.syncWithZendesk(issue, actor, ignoreOpenStatus)
            } catch (e: WorkflowException) {
                logger.error(e) { "workflow prevents to update issue '${issue.idReadable}'" }
                // This return leaves runWithFlushAs from inside its lambda, so that helper's flush
                // is skipped, while its finally block still restores the principal.
                return Response.status(ResponseStatus.UNPROCESSABLE_ENTITY).build()
            }
        }
        return Response.ok().build()
    }

    @GET
    @Path("/{ticket}")
    fun getTicket(@Transformer("ticketByUuid") @PathParam("ticket") ticket: XdTicketSharingInfo, @Context headers: HttpHeaders): NHDTicket {
        // The agreement is looked up only for the 403 check; its value is not used.
        findAgreement(headers)
        return NHDTicket(ticket, false)
    }

    @DELETE
    @Path("/{ticket}")
    fun deleteTicket(@Transformer("ticketByUuid") @PathParam("ticket") ticket: XdTicketSharingInfo, @Context headers: HttpHeaders): Response {
        findAgreement(headers)
        eventIssueListener.addIgnoreThread()
        try {
            ticket.delete()
            flush()
        } finally {
            eventIssueListener.removeIgnoreThread()
        }
        return Response.ok().build()

    }

    private fun parseAgreementUuid(sharedToken: String): XdAgreement? {
        // Only the part before the first colon is used as the agreement uuid, e.g. "abc:xyz" looks
        // up "abc".
        val splitResult = sharedToken.split(":")
        if (splitResult.isEmpty()) {
            // invalid header
            return null
        }
        return XdAgreement.filter { it.uuid eq splitResult[0] }.firstOrNull()
    }

    private fun findAgreement(headers: HttpHeaders): XdAgreement {
        // Only the first value of the header is read if several are sent.
        val sharedToken = headers.requestHeaders.getFirst(TICKET_SHARING_TOKEN_HEADER)
        if (sharedToken == null) {
            logger.info { "agreement is not set in http headers" }
            throw ForbiddenException()
        }
        val agreement = parseAgreementUuid(sharedToken)
        if (agreement == null) {
            logger.info { "can't find agreement by sharing token" }
        }
        return agreement ?: throw ForbiddenException()
    }

    private fun newSharingInfo(agreement: XdAgreement, ticket: NHDTicket): XdTicketSharingInfo {
        val reporter = agreement.resolveUser(ticket.requester?.uuid, ticket.requester?.name)
        if (reporter == null) {
            logger.info { "can't resolve requester '${ticket.requester}'" }
            throw UnprocessableEntityException()
        }
        // A missing original id is stored as 0.
        val sharingInfo = XdTicketSharingInfo.new(agreement) {
            uuid = ticket.uuid
            originalId = ticket.original_id?.toInt() ?: 0
        }
        val project = agreement.project
        reporter.runWithFlushAs {
            // The issue is created as the resolved requester, so the reporter and the principal in
            // effect are the same user.
            val issue = XdIssue.new(reporter, project!!) {
                summary = ticket.subject
            }
            sharingInfo.issue = issue
            // A blank incoming subject falls back to a localized summary built from the ticket
            // uuid, and the request body saved by BackupRequestBody is logged to help diagnose the
            // ticket.
            if (issue.summary.isNullOrBlank()) {
                issue.summary = localizer.localizedMsgInServerLocale("tickets.Zendesk_issue", ticket.uuid)
                logger.error {
                    val requestContent = BaseApplication.getRequest().getAttribute(BackupRequestBodyRequestFilter.REQUEST_ATTRIBUTE_NAME).toString()
                    "Ticket with empty summary from Zendesk:\n$requestContent"
                }
            }
            // The agreement's permitted group replaces any groups the issue already has; with no
            // group configured the defaults are kept.
            agreement.permittedGroup?.let {
                issue.permittedGroup.clear()
                issue.permittedGroup.add(it)
            }
            sharingInfo.status = ticket.status
            issue.requestedAt = ticket.requested_at

            // The creation event is imported with the issue's own creation time, before the
            // comments, so events follow the ticket's order.
            importAddEvent(eventImporter, issue, issue, reporter, issue.created)
            processDescription(sharingInfo, ticket.comments)
            processCustomFields(agreement, ticket, issue)
            processComments(sharingInfo, ticket)
            if (agreement.syncTags) {
                sharingInfo.tags = ticket.tags
            }
            // The agreement's command runs last, after all fields are set, and a command that is
            // blank after trimming is skipped.
            agreement.command?.trim()?.let { command ->
                if (command.isNotEmpty()) {
                    val commandList = commandService.parse(command, issue.entity)
                    commandList.execute(false)
                }
            }
        }
        return sharingInfo
    }

    private fun processDescription(sharingInfo: XdTicketSharingInfo, comments: List<NHDComment>?) {
        if (comments == null) {
            return
        }

        val issue = sharingInfo.issue
        // Only when no comment has been mapped to the description yet does the first comment
        // become the description, and its uuid is stored so later updates do not map it again.
        val descriptionComment = if (sharingInfo.commentMappedToDescriptionUuid == null && comments.isNotEmpty()) {
            comments.first().also { sharingInfo.commentMappedToDescriptionUuid = it.uuid }
        } else {
            comments.firstOrNull {
                sharingInfo.commentMappedToDescriptionUuid == null
            }
        }
        if (descriptionComment != null) {
            // The body is required here; a description comment without one throws.
            issue.description = descriptionComment.body!!
            descriptionComment.attachments?.forEach { attachment ->
                processAttachment(sharingInfo.issue, attachment, issue.reporter, issue.created)
            }
        }
    }

    private fun processComments(sharingInfo: XdTicketSharingInfo, ticket: NHDTicket) {
        // A comment is imported only if no issue comment already carries its uuid and it is not in
        // the processed list.
        val processedComments = sharingInfo.getProcessedComments()
        val newProcessedComments = mutableListOf<String>()
        ticket.comments?.forEach { nhdComment ->
            val commentUuid = nhdComment.uuid!!
            val existingComment = sharingInfo.findCommentByUuid(commentUuid)
            val isProcessedAlready = processedComments.contains(commentUuid)
            if (existingComment != null || isProcessedAlready) {
                // comment was received already or existed previously
            } else {
                val commentAuthor = sharingInfo.agreement.resolveUser(nhdComment.author!!.uuid, nhdComment.author!!.name!!)
                logger.info { "resolved comment author is '${commentAuthor?.login}'" }
                // Comments whose author cannot be resolved or whose body is blank are not recorded
                // as processed, so a later update will try them again.
                if (commentAuthor != null && !nhdComment.body.isNullOrBlank()) {
                    val comment = XdIssueComment.new(nhdComment.body!!, sharingInfo.issue, commentAuthor)
                    // The comment keeps its help desk timestamp rather than the import time.
                    comment.created = nhdComment.authoredAt.toZendeskTimestamp()
                    comment.zendeskCommentUUID = commentUuid
                    importAddEvent(eventImporter, sharingInfo.issue, comment, commentAuthor, comment.created)

                    newProcessedComments += commentUuid

                    nhdComment.attachments?.forEach { attachment ->
                        processAttachment(sharingInfo.issue, attachment, comment.author, comment.created, comment)
                    }
                }
            }
        }
        // The newly imported uuids are saved in one call after the loop, even when the list is
        // empty.
        ticketSharingInfoService.addProcessedComments(sharingInfo, newProcessedComments)
    }

    /**
     * Custom fields are copied only when the agreement enables it.
     */
    private fun processCustomFields(agreement: XdAgreement, ticket: NHDTicket, issue: XdIssue) {
        if (!agreement.syncCustomFields) {
            return
        }
        ticket.custom_fields?.zd_custom_fields?.forEach { e ->
            val value = e.value
            // Blank values are skipped, so a blank field in the ticket does not clear the issue's
            // value.
            if (!value.isNullOrBlank()) {
                // Fields the service cannot set are left unchanged.
                ticketSharingInfoService.setCustomFieldIfPossible(issue, e.key, value)
            }
        }
    }

    /**
     * Downloads an attachment and attaches it to the issue and, when given, to the comment,
     * stamped with the supplied author and time.
     */
    private fun processAttachment(issue: XdIssue, attachment: NHDAttachment, author: XdUser, created: Long, comment: XdIssueComment? = null) {
        try {
            val url = URL(attachment.url)
            val senderUrl = URL(issue.ticketInfo!!.senderUrl)
            // only files the help desk serves itself, over http(s), are fetched
            if (url.protocol !in listOf("http", "https") || url.host != senderUrl.host || url.port != senderUrl.port) {
                throw IllegalArgumentException("attachment URL ${attachment.url} is not on the help desk at $senderUrl")
            }
            val conn = url.openConnection()
            // The file item uses the response's content type and the ticket's file name; under the
            // DiskFileItem contract, content beyond the 1000000-byte threshold goes to a temporary
            // file, and the null repository selects the default temp directory.
            val fileItem = DiskFileItem("file", conn.contentType, false, attachment.filename, 1000000, null)
            conn.getInputStream().use { inputStream ->
                fileItem.outputStream.use { inputStream.copyTo(it) }
            }
            val attach = XdIssueAttachment.new(fileItem) {
                this.created = created
                this.author = author
                issue.addAttachment(this)
                comment?.addAttachment(this)
            }
            importAddEvent(eventImporter, issue, attach, author, attach.created)
        } catch (e: Exception) {
            logger.warn(e) { "Can't process attachment ${attachment.filename}" }
        }
    }

    // runs the action on behalf of the user and flushes the changes afterwards
    private inline fun <R> XdUser.runWithFlushAs(action: () -> R): R {
        val manager = principalManager
        try {
            manager.setTemporaryServerPrincipal(entity)
            val result = action()
            // The flush runs while the temporary principal is still set, before the finally block
            // clears it; if the action throws, nothing is flushed here.
            flush()
            return result
        } finally {
            manager.unsetTemporaryServerPrincipal()
        }
    }
}
