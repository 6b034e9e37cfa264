/*
 * Stand-in for the host's entities: users, groups, projects, issues, comments, tags and
 * attachments, kept in the in-memory store.
 */
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBlobProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import org.apache.commons.fileupload.disk.DiskFileItem

class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUser>("User", LegacyStoreContainer)

    var login by xdStringProp()
    var fullName by xdStringProp()
}

class XdUserGroup(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserGroup>("UserGroup", LegacyStoreContainer)

    var name by xdStringProp()
    var allUsersGroup by xdBooleanProp()
}

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProject>("Project", LegacyStoreContainer)

    var shortName by xdStringProp()
    var leader by xdLink1(XdUser)
    val fields by xdLink0_N(XdProjectCustomField)
    var issueCount by xdIntProp()
}

class XdIssue(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssue>("Issue", LegacyStoreContainer) {
        fun new(reporter: XdUser, project: XdProject, init: XdIssue.() -> Unit) = new {
            this.reporter = reporter
            this.project = project
            number = ++project.issueCount
            created = System.currentTimeMillis()
            init()
        }
    }

    var project by xdLink1(XdProject)
    var number by xdIntProp()
    val idReadable get() = "${project.shortName}-$number"
    var summary by xdStringProp()
    var description by xdStringProp()
    var created by xdLongProp()
    var reporter by xdLink1(XdUser)
    val comments by xdLink0_N(XdIssueComment)
    val tags by xdLink0_N(XdIssueTag)
    val permittedGroup by xdLink0_N(XdUserGroup)
    val attachments by xdLink0_N(XdIssueAttachment)

    fun addAttachment(attachment: XdIssueAttachment) {
        attachments.add(attachment)
        attachment.issue = this
    }

    /** The issue's tags, only those of the owner when one is given. */
    fun findTags(owner: XdUser? = null): XdQuery<XdIssueTag> = if (owner == null) tags else tags.filter { it.owner eq owner }
}

class XdIssueComment(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueComment>("IssueComment", LegacyStoreContainer) {
        fun new(text: String, issue: XdIssue, author: XdUser) = new {
            this.text = text
            this.author = author
            created = System.currentTimeMillis()
        }.also { issue.comments.add(it) }
    }

    var text by xdStringProp()
    var author by xdLink1(XdUser)
    var created by xdLongProp()
    val attachments by xdLink0_N(XdIssueAttachment)

    fun addAttachment(attachment: XdIssueAttachment) = attachments.add(attachment)
}

class XdIssueTag(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueTag>("IssueTag", LegacyStoreContainer) {
        fun find(owner: XdUser, name: String) = filter { (it.owner eq owner); it.name eq name }.firstOrNull()

        fun findOrCreate(owner: XdUser, name: String): XdIssueTag? = find(owner, name) ?: new {
            this.owner = owner
            this.name = name
        }
    }

    var name by xdRequiredStringProp()
    var owner by xdLink1(XdUser)
    val sharedWith by xdLink0_N(XdUserGroup)

    fun shareWith(group: XdUserGroup) = sharedWith.add(group)

    fun untagIssue(issue: XdIssue) = issue.tags.remove(this)
}

class XdIssueAttachment(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueAttachment>("IssueAttachment", LegacyStoreContainer) {
        fun new(fileItem: DiskFileItem, init: XdIssueAttachment.() -> Unit) = new {
            name = fileItem.name
            content = fileItem.inputStream
            init()
        }
    }

    var name by xdStringProp()
    var content by xdBlobProp()
    var created by xdLongProp()
    var author by xdLink1(XdUser)
    var issue by xdLink0_1(XdIssue)

    /** Anyone but the guest reads it; the guest only while its issue is limited to no group but all users. */
    fun isAccessible(operation: Operation, user: XdUser) =
        user.login != "guest" || issue?.permittedGroup?.asSequence()?.all { it.allUsersGroup } ?: true
}
