/*
 * The host stand-in's own endpoints: read an issue with the links of every issue links provider
 * that accepts it, comment on an issue (then the event merge consumers run), merge and delete
 * users and groups (the merge handlers run) and ask a group's usages.
 */
package standin

import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.persistent.CompetitorIssueLinksProvider
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.plugins.UserMergeHandler
import jetbrains.charisma.service.XdUserGroupMergeHandler
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.events.EventMergeConsumer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.toXd

@Path("/")
@Produces(MediaType.APPLICATION_JSON)
class HostResource {
    private fun <T> beans(type: Class<T>) = ServiceLocator.context.getBeansOfType(type).values

    private fun <T : kotlinx.dnq.XdEntity> XdQuery<T>.one() = firstOrNull() ?: throw NotFoundException()

    private fun issue(id: String) = XdIssue.all().asSequence().firstOrNull { it.idReadable == id } ?: throw NotFoundException()

    private fun user(login: String?) = XdUser.filter { it.login eq login }.one()

    private fun group(name: String?) = XdUserGroup.filter { it.name eq name }.one()

    private fun names(attachments: XdQuery<XdIssueAttachment>) = attachments.asSequence().map { it.name }.toList()

    @GET
    @Path("issues/{id}")
    fun getIssue(@PathParam("id") id: String): Map<String, Any?> = issue(id).run {
        mapOf(
            "id" to idReadable,
            "project" to project.shortName,
            "summary" to summary,
            "description" to description,
            "created" to created,
            "reporter" to reporter.login,
            "fields" to project.fields.asSequence().associate { field ->
                field.prototype.name to field.prototype.getValues(this).map { (it as? XdField)?.name ?: it }
            },
            "tags" to tags.asSequence().map { mapOf("name" to it.name, "owner" to it.owner.login, "sharedWith" to it.sharedWith.asSequence().map { group -> group.name }.toList()) }.toList(),
            "permittedGroup" to permittedGroup.asSequence().map { it.name }.toList(),
            "attachments" to names(attachments),
            "comments" to comments.asSequence().map { mapOf("text" to it.text, "author" to it.author.login, "attachments" to names(it.attachments)) }.toList(),
            "links" to beans(CompetitorIssueLinksProvider::class.java).filter { it.accept(entity) }.map {
                mapOf("name" to it.name(), "key" to it.getIssueKey(entity), "url" to it.getIssueUrl(entity),
                    "commentsKey" to it.getCommentsKey(entity), "commentsUrl" to it.getCommentsUrl(entity),
                    "historyKey" to it.getHistoryKey(entity), "historyUrl" to it.getHistoryUrl(entity))
            }
        )
    }

    /** Adds the body as a comment by the request's user. */
    @POST
    @Path("issues/{id}/comments")
    fun addComment(@PathParam("id") id: String, text: String): Map<String, Any?> {
        val issue = issue(id)
        val author = loggedInUser.toXd<XdUser>()
        val comment = XdIssueComment.new(text, issue, author)
        beans(EventMergeConsumer::class.java).filter { it.isEnabled(issue.entity) }.forEach {
            it.onMergeStart(comment.entity)
            it.onMerge(EventMerge(issue.entity, author.entity))
        }
        return mapOf("id" to comment.entity.toIdString())
    }

    @POST
    @Path("users/{login}/merge/{into}")
    fun mergeUser(@PathParam("login") login: String, @PathParam("into") into: String) =
        beans(UserMergeHandler::class.java).sortedBy { it.priority() }.forEach { it.userMerged(user(login).entity, user(into).entity) }

    @DELETE
    @Path("users/{login}")
    fun deleteUser(@PathParam("login") login: String, @QueryParam("successor") successor: String?) {
        val user = user(login)
        beans(UserMergeHandler::class.java).sortedBy { it.priority() }.forEach { it.userDeleted(user.entity, user(successor).entity) }
        user.delete()
    }

    @POST
    @Path("groups/{name}/merge/{into}")
    fun mergeGroup(@PathParam("name") name: String, @PathParam("into") into: String) =
        beans(XdUserGroupMergeHandler::class.java).forEach { it.groupMerged(group(name), group(into)) }

    @DELETE
    @Path("groups/{name}")
    fun deleteGroup(@PathParam("name") name: String, @QueryParam("successor") successor: String?) {
        val group = group(name)
        beans(XdUserGroupMergeHandler::class.java).forEach { it.groupDeleted(group, group(successor)) }
        group.delete()
    }

    @GET
    @Path("groups/{name}/usages")
    fun groupUsages(@PathParam("name") name: String) =
        mapOf("inUse" to beans(XdUserGroupMergeHandler::class.java).any { it.hasUsages(group(name)) })
}
