/*
 * Bridges issues and their shared Zendesk tickets by mapping the agreement's status field to
 * ticket statuses and back. It tracks which comment ids have been handled in a gzip-compressed,
 * newline-separated list stored on the sharing entity. Adding ids reads the whole list, merges the
 * new ids and writes it back. Comment UUIDs are derived once, stored on the comment and recorded
 * in that list. Outgoing updates are queued as delayed jobs that push the ticket while running as
 * the given author.
 */
package jetbrains.youtrack.zendesk

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.getProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.charisma.main.getPrincipalManager
import jetbrains.charisma.persistent.CharismaJob
import jetbrains.exodus.core.crypto.MessageDigestUtil
import jetbrains.exodus.core.execution.JobProcessorAdapter
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.zendesk.persistent.XdTicketSharingInfo
import jetbrains.youtrack.zendesk.persistent.ticketInfo
import jetbrains.youtrack.zendesk.persistent.zendeskCommentUUID
import jetbrains.youtrack.zendesk.rest.integration.NHDRest
import jetbrains.youtrack.zendesk.rest.integration.resources.UnprocessableEntityException

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.toXd

import mu.KLogging

import org.springframework.stereotype.Service

@Service("ticketSharingInfoService")
class TicketSharingInfoService {

    /**
     * Delay passed to queueIn when a sync job is scheduled.
     */
    private val JOB_QUEUE_INTERVAL = 60L

    /**
     * Looked up on every call instead of being held in a field.
     */
    private fun getIntegrationsJobProcessor(): JobProcessorAdapter = ServiceLocator.getBean("integrationsJobProcessor") as JobProcessorAdapter

    companion object : KLogging()

    /**
     * Returns null when public comments are off, when there is no status field or value, or when
     * the name is not listed; for example, a value named "Open" yields "open" only if "open" is in
     * AVAILABLE_STATUSES.
     */
    fun getTicketStatus(ticketSharingInfo: XdTicketSharingInfo): String? {
        if (!ticketSharingInfo.agreement.allowsPublicComments) {
            return null
        } else {
            val statusValue = ticketSharingInfo.agreement.statusField?.prototype?.getValues(ticketSharingInfo.issue)?.firstOrNull() as XdField?
            val statusName = statusValue?.name?.toLowerCase()
            if (statusName in XdTicketSharingInfo.AVAILABLE_STATUSES) {
                return statusName
            } else {
                return null
            }
        }
    }

    /**
     * Does nothing when the agreement disallows public comments; otherwise a null status or a
     * missing status field ends in UnprocessableEntityException.
     */
    fun setTicketStatus(xdTicketSharingInfo: XdTicketSharingInfo, status: String?) {
        if (xdTicketSharingInfo.agreement.allowsPublicComments) {
            if (status != null) {
                val statusProcessingField = xdTicketSharingInfo.agreement.statusField
                if (statusProcessingField != null) {
                    val bundle = statusProcessingField.bundleEntity!!.toXd<XdFieldBundle>()
                    // An unknown status string becomes a new bundle element, so incoming statuses
                    // can grow the bundle.
                    val bundleElement: XdField = bundle.findElement(status) ?: bundle.createElement(status)
                    statusProcessingField.prototype.setValue(xdTicketSharingInfo.issue, bundleElement)
                } else {
                    logger.warn { "Status field not specified in Zendesk Agreement." }
                    throw UnprocessableEntityException()
                }
            } else {
                logger.warn { "Can't create issue with empty status." }
                throw UnprocessableEntityException()
            }
        }
    }

    /**
     * Stores the hashes of all processed comments to this entity
     */
    fun addProcessedComments(sharingInfo: XdTicketSharingInfo, ids: Iterable<String>) {
        // The stored list is rebuilt from the existing ids plus the new ones. An id already
        // present may be written again, but it collapses on read because getProcessedComments
        // collects into a set.
        val buffer = ByteArrayOutputStream()
        try {
            GZIPOutputStream(buffer).let { os ->
                (getProcessedComments(sharingInfo) + ids).forEach { id ->
                    os.write(id.toByteArray())
                    // Each id ends with a newline, which is the separator readLines splits on when
                    // reading.
                    os.write('\n'.toInt())
                }
                // Closing writes the gzip trailer; reading the buffer before this would give an
                // incomplete stream.
                os.close()
            }
        } catch (ex: IOException) {
            throw RuntimeException(ex)
        }
        sharingInfo.processedComments = ByteArrayInputStream(buffer.toByteArray())
    }

    /**
     * @see addProcessedComments
     */
    fun getProcessedComments(sharingInfo: XdTicketSharingInfo): Collection<String> {
        // The description comment's UUID is always reported as processed, even when it is missing
        // from the stored list.
        val hash = HashSet<String>()
        if (sharingInfo.commentMappedToDescriptionUuid != null) {
            hash.add(sharingInfo.commentMappedToDescriptionUuid!!)
        }
        // With no stored list, only the description UUID, if set, is returned.
        val processedComments = sharingInfo.processedComments ?: return hash
        try {
            // Expects the gzip, UTF-8, newline-separated format written by addProcessedComments.
            GZIPInputStream(processedComments).let { stream ->
                InputStreamReader(stream, Charsets.UTF_8).let { reader ->
                    hash.addAll(reader.buffered().readLines())
                }
            }
        } catch (ex: IOException) {
            throw RuntimeException(ex)
        }
        return hash
    }

    fun findOrCreateCommentUUID(sharingInfo: XdTicketSharingInfo, comment: XdIssueComment): String {
        if (comment.zendeskCommentUUID == null) {
            // The SHA-1 of sender URL, "comment" and entity id gives the same UUID for the same
            // comment and sender; once stored, later calls return it unchanged.
            comment.zendeskCommentUUID = MessageDigestUtil.sha1(sharingInfo.senderUrl + "comment" +
                    comment.entity.toIdString())
            // Marked as processed so that later comparisons against the processed list treat this
            // comment as already handled.
            addProcessedComments(sharingInfo, listOf(comment.zendeskCommentUUID!!))
        }
        return comment.zendeskCommentUUID!!
    }


    /**
     * Does nothing when the issue's project has no custom field named by key.
     */
    fun setCustomFieldIfPossible(issue: XdIssue, key: String, value: String) {
        getProjectCustomField(issue.project, key)?.let { customField ->
            logger.info { "updating issue ${issue.idReadable} from zendesk: setting field value '$value' for '$key' field" }

            val prototype = customField.prototype
            val type = prototype.type
            if (type is BundleCustomFieldType) {
                // find the bundle element by name, create it when missing
                val bundleElement = (customField as XdBundleProjectCustomField).bundle.children.filter { it.name eq value }.firstOrNull()
                        ?: customField.bundle.createElement(value)
                prototype.setValues(issue, listOf<XdField>(bundleElement))
            } else {
                // Non-bundle types parse the string through the field's own conversion.
                val newValue = customField.createValueFromString(value)
                (type as SimpleCustomFieldType<*, Any>).setValue(issue.entity, prototype.entity, newValue)
            }
        }
    }

    /**
     * Issues without ticket sharing info are skipped and nothing is queued.
     */
    fun syncWithZendesk(issue: XdIssue, author: XdUser, ignoreStatus: Boolean = false) {
        val ticketSharingInfo = issue.ticketInfo
        if (ticketSharingInfo != null) {
            getIntegrationsJobProcessor().queueIn(object : CharismaJob<String>(issue.idReadable) {
                override fun execute() {
                    val principalManager = getPrincipalManager()
                    try {
                        // The push runs as the author, and the finally block removes that
                        // principal even when the push fails.
                        principalManager.setTemporaryServerPrincipal(author.entity)
                        DnqUtils.getTransientStore().transactional {
                            NHDRest(ticketSharingInfo.agreement).putTicket(ticketSharingInfo, ignoreStatus)
                        }
                    } finally {
                        principalManager.unsetTemporaryServerPrincipal()
                    }
                }
            }, JOB_QUEUE_INTERVAL)
        }
    }
}
