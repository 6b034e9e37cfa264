package jetbrains.youtrack.zendesk

import java.io.File
import javax.ws.rs.ForbiddenException
import jetbrains.charisma.main.principalManager
import jetbrains.exodus.core.crypto.MessageDigestUtil
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import jetbrains.youtrack.zendesk.persistent.XdTicketSharingInfo
import jetbrains.youtrack.zendesk.persistent.XdUserSharingInfo
import jetbrains.youtrack.zendesk.refactoring.ResolutionPolicyRefactoring
import jetbrains.youtrack.zendesk.rest.ZendeskAgreementsResource
import jetbrains.youtrack.zendesk.rest.integration.resources.AuthenticationException
import jetbrains.youtrack.zendesk.rest.integration.resources.AuthenticationExceptionMapper
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class JobsTest {
    /**
     * Looks up a user by login inside a transaction. The !! fails the test when no such login
     * exists.
     */
    private fun user(login: String) = inStore { XdUser.filter { it.login eq login }.firstOrNull()!! }

    /**
     * The integration's root path answers a plain GET.
     */
    @Test
    fun `ping answers 200`() = assertEquals(200, call("GET", "networkedhelpdesk").status)

    @Test
    fun `an invite stores a new agreement`() {
        // The invite is stored as pending. The Location header is the host URL followed by the
        // agreement's resource path.
        val answer = invite("a2")
        assertEquals(201, answer.status)
        assertEquals("${standIns.host.url}/networkedhelpdesk/agreements/a2", answer.headers.firstValue("Location").get())
        // The stored status is read back in the protocol's lower-case form.
        assertEquals("pending", call("GET", "networkedhelpdesk/agreements/a2").json["status"].asText())
    }

    @Test
    fun `invites with an empty field, another uuid, a stored uuid or an unknown status answer 422`() {
        // Stored first, so the third invite below repeats an existing uuid.
        invite("a2d")
        // Four invites must be refused: an empty name (the repeated key overrides the default), a
        // path uuid that differs from the body uuid, a uuid already stored, and a status outside
        // the protocol.
        listOf(invite("a2e", ""","name":"""""), invite("other", path = "a2e"), invite("a2d"), invite("a2e", ""","status":"bogus""""))
                .forEach { assertEquals(422, it.status) }
        // None of the refused invites left an agreement under a2e.
        assertEquals(404, call("GET", "networkedhelpdesk/agreements/a2e").status)
    }

    @Test
    fun `an agreement is read by its uuid`() {
        invite("a3")
        val agreement = call("GET", "networkedhelpdesk/agreements/a3").json
        assertEquals("a3", agreement["name"].asText())
        // sender_url echoes the value that invite sends.
        assertEquals("$helpDesk/sharing", agreement["sender_url"].asText())
        assertEquals(404, call("GET", "networkedhelpdesk/agreements/none").status)
    }

    @Test
    fun `the help desk changes an agreement`() {
        invite("a4")
        // The help desk may change status, access key and name in place.
        assertEquals(200, call("PUT", "networkedhelpdesk/agreements/a4", """{"uuid":"a4","status":"declined","access_key":"k2","name":"renamed"}""").status)
        val agreement = call("GET", "networkedhelpdesk/agreements/a4").json
        assertEquals(listOf("declined", "k2", "renamed"), listOf("status", "access_key", "name").map { agreement[it].asText() })
        // Each of these is refused with 422: a body uuid that differs from the path, a changed
        // sender URL, a changed receiver URL, and an unknown status.
        listOf(""""uuid":"a5"""", """"uuid":"a4","sender_url":"x"""", """"uuid":"a4","receiver_url":"x"""", """"uuid":"a4","status":"bogus"""")
                .forEach { assertEquals(422, call("PUT", "networkedhelpdesk/agreements/a4", "{$it}").status) }
    }

    @Test
    fun `a shared ticket becomes an issue and is pushed back`() {
        call("PUT", "files/t5.txt", "file body", base = helpDesk)
        // Gets the id of the all-users group, used below as the permitted group.
        val allUsers = inStore { XdUserGroup.filter { it.allUsersGroup eq true }.firstOrNull()!!.entity.toIdString() }
        // Accepts a5 with a status field, a permitted group and a command that runs on new issues.
        agreement("a5", update = """"statusField":{"id":"${fieldId("Ticket Status")}"},"permittedGroup":{"id":"$allUsers"},
            "command":"Priority Critical","status":{"name":"ACCEPTED"}""")
        val answer = ticket("a5", "t5", ""","requested_at":"2026-12-01 10:00:00 +0000","tags":["printer"],
            "comments":[{"uuid":"c1","author":{"uuid":"r-t5","name":"Requester t5"},"body":"It fails","attachments":[{"url":"$helpDesk/files/t5.txt","filename":"t5.txt"},
                {"url":"${File("pom.xml").toURI()}","filename":"pom.xml"},{"url":"${helpDesk.replace("127.0.0.1", "localhost")}/files/t5.txt","filename":"elsewhere.txt"}]},
                        {"uuid":"c2","author":{"uuid":"agent","name":"Agent"},"body":"Looking","authored_at":"2026-12-01 11:00:00 +0000"}],
            "custom_fields":{"zd_custom_fields":{"Customer":"ACME"}}""")
        assertEquals(201, answer.status)
        assertEquals("${standIns.host.url}/networkedhelpdesk/tickets/t5", answer.headers.firstValue("Location").get())
        val issue = issue("t5")
        // The first comment becomes the description and its author the reporter. created is
        // requested_at in epoch milliseconds.
        assertEquals(listOf("Requester t5", "Subject t5", "It fails", "1796119200000"), listOf("reporter", "summary", "description", "created").map { issue[it].asText() })
        assertEquals(listOf("t5.txt"), issue.texts("attachments"))
        // Only the second comment becomes an issue comment.
        assertEquals(listOf("Looking", "Agent"), listOf("text", "author").map { issue["comments"][0][it].asText() })
        // The ticket status, the command's priority and the zd custom field all land in issue
        // fields.
        assertEquals(listOf("open", "Critical", "ACME"), listOf("Ticket Status", "Priority", "Customer").map { issue["fields"][it][0].asText() })
        // The ticket tag becomes a tag owned by root and shared with All Users.
        assertEquals(listOf("printer", "root", "All Users"), listOf("name", "owner").map { issue["tags"][0][it].asText() } + issue["tags"][0].texts("sharedWith"))
        assertEquals(listOf("All Users"), issue.texts("permittedGroup"))
        // The issue is pushed back to the help desk and keeps the requester uuid it arrived with.
        val pushed = pushed("sharing/tickets/t5")
        assertEquals(listOf("Subject t5", "open", "r-t5"), listOf(pushed["subject"], pushed["status"], pushed["requester"]["uuid"]).map { it.asText() })
    }

    @Test
    fun `tickets without a known token, shared twice, with another uuid or an unknown requester are refused`() {
        agreement("a5e")
        // A request without a token header is refused with 403.
        assertEquals(403, call("POST", "networkedhelpdesk/tickets/t5e", """{"uuid":"t5e"}""").status)
        // A token naming an unknown agreement is refused with 403.
        assertEquals(403, ticket("none", "t5e").status)
        // Tokens take the form agreement uuid, colon, access key, matching the key k that invite
        // sends. Here the body uuid differs from the path, so the answer is 422.
        assertEquals(422, call("POST", "networkedhelpdesk/tickets/t5e", """{"uuid":"other"}""", token = "a5e:k").status)
        // A requester without a uuid cannot be resolved, so the answer is 422.
        assertEquals(422, ticket("a5e", "t5e", ""","requester":{"name":"Nobody"}""").status)
        assertEquals(201, ticket("a5e", "t5e").status)
        // Sharing the same ticket a second time is refused.
        assertEquals(422, ticket("a5e", "t5e").status)
    }

    @Test
    fun `the help desk updates a shared ticket`() {
        agreement("a6")
        val c1 = """{"uuid":"c1","author":{"uuid":"r-t6","name":"Requester t6"},"body":"Description"}"""
        val c2 = """{"uuid":"c2","author":{"uuid":"agent","name":"Agent"},"body":"First"}"""
        val c3 = """{"uuid":"c3","author":{"uuid":"agent","name":"Agent"},"body":"Second"}"""
        // On the first share, c1 becomes the description and c2 a comment.
        ticket("a6", "t6", ""","comments":[$c1,$c2],"tags":["a","b"]""")
        // Waits for the first push, so later pushes can be told apart by subject.
        pushed("sharing/tickets/t6")
        // The update adds c3, swaps tag a for c, and changes the subject, status and custom
        // fields.
        assertEquals(200, ticket("a6", "t6", ""","subject":"S1","status":"pending","comments":[$c1,$c2,$c3],"tags":["b","c"],
            "custom_fields":{"zd_custom_fields":{"Customer":"ACME","Priority":"Normal"}}""", "PUT").status)
        val issue = issue("t6")
        assertEquals("S1", issue["summary"].asText())
        // c1 stays the description, and c2 is not added twice.
        assertEquals(listOf("First", "Second"), issue["comments"].map { it["text"].asText() })
        // Tag a, dropped from the ticket, is removed from the issue.
        assertEquals(setOf("b", "c"), issue["tags"].map { it["name"].asText() }.toSet())
        assertEquals(listOf("pending", "ACME", "Normal"), listOf("Ticket Status", "Customer", "Priority").map { issue["fields"][it][0].asText() })
        assertEquals("pending", pushed("sharing/tickets/t6") { it["subject"].asText() == "S1" }["status"].asText())
        // This update sends the helper's default status, open, in place of pending.
        ticket("a6", "t6", ""","subject":"S2","comments":[$c1,$c2,$c3]""", "PUT")
        assertEquals("open", pushed("sharing/tickets/t6") { it["subject"].asText() == "S2" }["status"].asText())
        // Repeats status open unchanged. The push that follows is expected to carry no status.
        ticket("a6", "t6", ""","subject":"S3","comments":[$c1,$c2,$c3]""", "PUT")
        assertTrue(pushed("sharing/tickets/t6") { it["subject"].asText() == "S3" }["status"].isNull)
        // Resending c1 to c3 adds no more comments.
        assertEquals(2, issue("t6")["comments"].size())
        assertEquals(422, call("PUT", "networkedhelpdesk/tickets/t6", """{"uuid":"other"}""", token = "a6:k").status)
        // A current actor without a uuid makes the update fail.
        assertEquals(422, ticket("a6", "t6", ""","current_actor":{"name":"Nobody"}""", "PUT").status)
    }

    @Test
    fun `a shared ticket is read by its uuid`() {
        agreement("a7")
        ticket("a7", "t7")
        assertEquals("Subject t7", call("GET", "networkedhelpdesk/tickets/t7", token = "a7:k").json["subject"].asText())
        assertEquals(404, call("GET", "networkedhelpdesk/tickets/none", token = "a7:k").status)
    }

    @Test
    fun `unsharing a ticket keeps the issue and drops its links`() {
        agreement("a8")
        // c0 becomes the description and c1 the only comment.
        ticket("a8", "t8", ""","comments":[{"uuid":"c0","author":{"uuid":"r-t8"},"body":"D"},{"uuid":"c1","author":{"uuid":"r-t8","name":"R"},"body":"C"}]""")
        // Waits until the ticket is pushed before unsharing it.
        pushed("sharing/tickets/t8")
        val id = issueId("t8")
        // DELETE unshares the ticket. Afterwards it can no longer be read, but the issue itself
        // stays.
        assertEquals(200, call("DELETE", "networkedhelpdesk/tickets/t8", token = "a8:k").status)
        assertEquals(404, call("GET", "networkedhelpdesk/tickets/t8", token = "a8:k").status)
        val issue = call("GET", "issues/$id").json
        // The help desk links are gone, while the comment stays.
        assertEquals(0, issue["links"].size())
        assertEquals(1, issue["comments"].size())
        // No issue comment still carries the help desk comment uuid c1 under the sharing property.
        assertTrue(inStore { XdIssueComment.all().asSequence().none { it.entity.getProperty(XdTicketSharingInfo.COMMENT_UUID_PROPERTY_NAME) == "c1" } })
    }

    @Test
    fun `errors answer 422, 405 with a log of method and URI, and 401 with the challenge`() {
        agreement("a9")
        ticket("a9", "t9")
        // Sharing t9 a second time gives 422.
        assertEquals(422, ticket("a9", "t9").status)
        // PATCH is not supported. It answers 405, and the method and path are written to standard
        // error.
        val log = logged { assertEquals(405, call("PATCH", "networkedhelpdesk/tickets/t9", "{}", token = "a9:k").status) }
        assertTrue("PATCH /networkedhelpdesk/tickets/t9" in log)
        // The mapper bean is called directly with a fresh exception.
        val response = standIns.host.context.getBean(AuthenticationExceptionMapper::class.java).toResponse(AuthenticationException())
        assertEquals(401, response.status)
        // The challenge names the X-Ticket-Sharing scheme.
        assertEquals("X-Ticket-Sharing", response.getHeaderString("WWW-Authenticate"))
    }

    @Test
    fun `a comment added in the host is pushed`() {
        agreement("a10")
        ticket("a10", "t10")
        pushed("sharing/tickets/t10")
        // root comments on the issue in the host. The answer's id is the comment's entity id.
        val id = call("POST", "issues/${issueId("t10")}/comments", "From the host", user = "root").json["id"].asText()
        val comment = pushed("sharing/tickets/t10") { it["comments"].size() == 1 }["comments"][0]
        // The pushed comment uuid is the SHA-1 of the sender URL, the word comment and the comment
        // id.
        assertEquals(MessageDigestUtil.sha1("$helpDesk/sharing" + "comment" + id), comment["uuid"].asText())
        // After the push, a sharing record ties root to a10. Its entity id feeds the author uuid.
        val sharedRoot = inStore {
            XdUserSharingInfo.filter { (it.user eq user("root")); it.agreement.uuid eq "a10" }.firstOrNull()!!.entity.toIdString()
        }
        assertEquals(MessageDigestUtil.sha1("$helpDesk/sharing" + "UserSharingInfo" + sharedRoot), comment["author"]["uuid"].asText())
        // root's comment is pushed as public.
        assertEquals(listOf("From the host", "Root", "true"), listOf(comment["body"], comment["author"]["name"], comment["public"]).map { it.asText() })
    }

    @Test
    fun `accepting an agreement in the host pushes it`() {
        agreement("a11")
        // agreement() accepts the agreement through the admin API, and the changed status is
        // pushed to the help desk.
        assertEquals("accepted", pushed("sharing/agreements/a11")["status"].asText())
    }

    @Test
    fun `the admin API lists, reads, updates and deletes agreements for admins only`() {
        // This update omits status, so the agreement stays pending.
        val id = agreement("a12", update = """"statusField":{"id":"${fieldId("Ticket Status")}"},"command":"Priority Critical"""")
        // The admin list shows the project that agreement() set.
        assertEquals("SP", call("GET", ADMIN, user = "root").json.first { it["id"].asText() == id }["project"]["shortName"].asText())
        assertEquals("PENDING", call("GET", "$ADMIN/$id", user = "root").json["status"]["name"].asText())
        // The POST leaves out command, and the stored command is kept.
        val updated = call("POST", "$ADMIN/$id", """{"name":"a12","fixedUser":{"id":"${user("jane").entity.toIdString()}"},"status":{"name":"ACCEPTED"}}""", "root").json
        assertEquals(listOf("jane", "ACCEPTED", "Priority Critical"), listOf(updated["fixedUser"]["login"], updated["status"]["name"], updated["command"]).map { it.asText() })
        // jane is not an admin, so reading, updating and listing exclude her from this agreement.
        assertEquals(403, call("GET", "$ADMIN/$id", user = "jane").status)
        assertEquals(403, call("POST", "$ADMIN/$id", "{}", user = "jane").status)
        assertTrue(call("GET", ADMIN, user = "jane").json.none { it["id"].asText() == id })
        // Makes jane the server principal so the access checks can be called directly. finally
        // restores the principal even if an assertion fails.
        inStore { principalManager.setTemporaryServerPrincipal(user("jane").entity) }
        try {
            assertThrows<ForbiddenException> { ZendeskAgreementsResource().assertAccess() }
            assertThrows<ForbiddenException> { ZendeskAgreementsResource().assertUpdateAccess() }
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
        ticket("a12", "t12")
        pushed("sharing/tickets/t12")
        val issue = issueId("t12")
        // Deleting the agreement also drops the issue's links and the ticket sharing record.
        assertEquals(204, call("DELETE", "$ADMIN/$id", user = "root").status)
        assertEquals(404, call("GET", "$ADMIN/$id", user = "root").status)
        assertEquals(0, call("GET", "issues/$issue").json["links"].size())
        assertTrue(inStore { XdTicketSharingInfo.filter { it.uuid eq "t12" }.firstOrNull() == null })
    }

    @Test
    fun `a shared issue links to its ticket and an issue without one shows none`() {
        agreement("a13")
        ticket("a13", "t13")
        // With a sender URL ending in /sharing, the links point to agent/tickets/7 under its base,
        // 7 being ticket()'s original_id.
        val links = issue("t13")["links"][0]
        assertEquals(listOf("Ticket 7", "$helpDesk/agent/tickets/7", "$helpDesk/agent/tickets/7", "Comments in the help desk",
                "$helpDesk/agent/tickets/7/events", "History in the help desk"),
                listOf("key", "url", "commentsUrl", "commentsKey", "historyUrl", "historyKey").map { links[it].asText() })
        // An issue created directly in the host has no help desk links.
        val plain = inStore { XdIssue.new(user("root"), XdProject.all().firstOrNull()!!) { summary = "plain" }.idReadable }
        assertEquals(0, call("GET", "issues/$plain").json["links"].size())
    }

    @Test
    fun `merging or deleting a user moves the plug-in's uses of it`() {
        val id = agreement("a14")
        ticket("a14", "t14")
        // Merges the requester user created for t14 into jane.
        assertEquals(204, call("POST", "users/Requester%20t14/merge/jane").status)
        // The same requester uuid now resolves to jane, so the sharing record moved with the
        // merge.
        ticket("a14", "t14b", ""","requester":{"uuid":"r-t14","name":"Requester t14"}""")
        assertEquals("jane", issue("t14b")["reporter"].asText())
        // Creates two throwaway users in one transaction: one to merge away and one to delete.
        val (moved, gone) = inStore { listOf("m14", "g14").map { name -> XdUser.new { login = name }.entity.toIdString() } }
        call("POST", "$ADMIN/$id", """{"fixedUser":{"id":"$moved"}}""", "root")
        call("POST", "users/m14/merge/root")
        // The fixed user follows the merge to root.
        assertEquals("root", call("GET", "$ADMIN/$id", user = "root").json["fixedUser"]["login"].asText())
        // The policy is cleared first, so the CREATE_NEW read at the end is set again by the steps
        // that follow.
        inStore { XdAgreement.filter { it.uuid eq "a14" }.firstOrNull()!!.userResolutionPolicy = null }
        call("POST", "$ADMIN/$id", """{"fixedUser":{"id":"$gone"}}""", "root")
        assertEquals(204, call("DELETE", "users/g14?successor=root").status)
        val agreement = call("GET", "$ADMIN/$id", user = "root").json
        // Deleting the fixed user leaves none, and the agreement falls back to CREATE_NEW.
        assertTrue(agreement["fixedUser"].isNull)
        assertEquals("CREATE_NEW", agreement["userResolutionPolicy"]["name"].asText())
    }

    @Test
    fun `merging or deleting a group moves agreements' permitted group, which is in use meanwhile`() {
        val id = agreement("a14g")
        inStore {
            val group = XdUserGroup.new { name = "G14" }
            XdUserGroup.new { name = "H14" }
            // Makes G14 the agreement's permitted group directly in the store.
            XdAgreement.filter { it.uuid eq "a14g" }.firstOrNull()!!.permittedGroup = group
        }
        fun group() = call("GET", "$ADMIN/$id", user = "root").json["permittedGroup"]["name"].asText()
        fun inUse(name: String) = call("GET", "groups/$name/usages").json["inUse"].asBoolean()
        // The agreement's reference makes G14 count as in use.
        assertTrue(inUse("G14"))
        // Merging G14 into H14 moves the permitted group to H14 and frees G14.
        call("POST", "groups/G14/merge/H14")
        assertEquals("H14", group())
        assertFalse(inUse("G14"))
        // Deleting H14 with G14 as successor moves the group back.
        call("DELETE", "groups/H14?successor=G14")
        assertEquals("G14", group())
    }

    @Test
    fun `start-up gives agreements without a policy CREATE_NEW`() {
        // Only invites, so the admin update that agreement() would send never happens and the
        // policy stays empty.
        invite("a15")
        val id = adminId("a15")
        assertTrue(call("GET", "$ADMIN/$id", user = "root").json["userResolutionPolicy"].isNull)
        // Runs the start-up step directly on the host's bean.
        standIns.host.context.getBean(ResolutionPolicyRefactoring::class.java).onAfterInit()
        assertEquals("CREATE_NEW", call("GET", "$ADMIN/$id", user = "root").json["userResolutionPolicy"]["name"].asText())
    }
}
