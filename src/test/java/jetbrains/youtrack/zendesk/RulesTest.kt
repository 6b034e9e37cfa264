/*
 * Checks the rules applied to shared tickets: what each agreement switch lets through, how
 * statuses, tags and users map, what admin updates may change after acceptance, and which
 * attachments, comments, links, summaries and times reach the issue or the help desk. It uses the
 * same HTTP helpers and shared host as JobsTest.
 */
package jetbrains.youtrack.zendesk

import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RulesTest {
    /**
     * Together with accepted, this is the update that lets an agreement take tickets.
     */
    private val statusField = """"statusField":{"id":"${fieldId("Ticket Status")}"}"""
    private val accepted = """"status":{"name":"ACCEPTED"}"""

    /**
     * Runs the action on the ticket's issue inside one transaction. first fails if no issue
     * matches.
     */
    private fun <T> onIssue(ticket: String, action: XdIssue.() -> T) = inStore {
        XdIssue.all().asSequence().first { it.idReadable == issueId(ticket) }.action()
    }

    private fun login(name: String) = inStore { XdUser.filter { it.login eq name }.firstOrNull()!! }

    @Test
    fun `status needs public comments, a status field and a status, tags and custom fields their sync`() {
        // Invites with public comments, tag sync and custom field sync all off. agreement() then
        // accepts it with a status field.
        agreement("s1", ""","allows_public_comments":false,"sync_tags":false,"sync_custom_fields":false""")
        // The ticket is still taken, but its status, custom field and tags are dropped.
        assertEquals(201, ticket("s1", "ts1", ""","status":"solved","tags":["a"],"custom_fields":{"zd_custom_fields":{"Customer":"ACME"}}""").status)
        assertEquals(listOf(0, 0, 0), listOf(issue("ts1")["fields"]["Ticket Status"], issue("ts1")["fields"]["Customer"], issue("ts1")["tags"]).map { it.size() })
        assertTrue(pushed("sharing/tickets/ts1")["status"].isNull)
        // Accepted without a status field, the agreement refuses tickets and stores none.
        agreement("s2", update = accepted)
        assertEquals(422, ticket("s2", "ts2").status)
        assertEquals(404, call("GET", "networkedhelpdesk/tickets/ts2", token = "s2:k").status)
        agreement("s3")
        // A ticket with a null status is refused.
        assertEquals(422, ticket("s3", "ts3", ""","status":null""").status)
    }

    @Test
    fun `a status missing from the bundle is added, and one outside the protocol is not pushed`() {
        agreement("s4")
        // hold is not in the field's bundle. It is added there and set, but not pushed.
        ticket("s4", "ts4", ""","status":"hold"""")
        assertEquals("hold", issue("ts4")["fields"]["Ticket Status"][0].asText())
        assertTrue(pushed("sharing/tickets/ts4")["status"].isNull)
    }

    @Test
    fun `tags are synced as sets of the owner's, new ones owned by the assignee, other users' tags and the star left alone`() {
        agreement("g1")
        ticket("g1", "tg1", ""","tags":["a","b"]""")
        // Adds jane's Star tag and makes jane the assignee through a raw link.
        onIssue("tg1") {
            tags.add(XdIssueTag.findOrCreate(login("jane"), "Star")!!)
            entity.addLink("assignee", login("jane").entity)
        }
        assertEquals(200, ticket("g1", "tg1", ""","tags":["b","c","Star"]""", "PUT").status)
        val tags = issue("tg1")["tags"].map { it["name"].asText() to it["owner"].asText() }.toSet()
        // Only the assignee's tags follow the ticket. jane gains b and c and keeps Star, while
        // root's a and b stay.
        assertEquals(setOf("a" to "root", "b" to "root", "b" to "jane", "c" to "jane", "Star" to "jane"), tags)
        // The Star tag is not pushed.
        assertEquals(setOf("b", "c"), pushed("sharing/tickets/tg1") { "c" in it.texts("tags") }.texts("tags").toSet())
    }

    @Test
    fun `users resolve to the one shared under the uuid, the fixed user, or a new user`() {
        agreement("u1")
        ticket("u1", "tu1")
        // The same requester uuid with another name resolves to the user created for tu1.
        ticket("u1", "tu2", ""","requester":{"uuid":"r-tu1","name":"Someone else"}""")
        assertEquals("Requester tu1", issue("tu2")["reporter"].asText())
        val jane = login("jane").entity.toIdString()
        // Under FIXED_USER with jane as the fixed user, the reporter is jane.
        agreement("u2", update = """"userResolutionPolicy":{"name":"FIXED_USER"},"fixedUser":{"id":"$jane"},$statusField,$accepted""")
        ticket("u2", "tu3")
        assertEquals("jane", issue("tu3")["reporter"].asText())
        agreement("u3", update = """"userResolutionPolicy":{"name":"FIXED_USER"},$statusField,$accepted""")
        // FIXED_USER without a fixed user refuses the ticket.
        assertEquals(422, ticket("u3", "tu4").status)
    }

    @Test
    fun `policy and status field change only while pending, the accepted status stays, and groups pass the licence check`() {
        // There is no status in this update, so r1 stays pending and its policy can be set.
        val id = agreement("r1", update = """"userResolutionPolicy":{"name":"FIXED_USER"}""")
        // The first all-users group and the first other group.
        val (allUsers, support) = inStore { listOf(true, false).map { all -> XdUserGroup.filter { it.allUsersGroup eq all }.firstOrNull()!!.entity.toIdString() } }
        // Setting a group that is not the all-users group is refused with 400.
        assertEquals(400, call("POST", "$ADMIN/$id", """{"permittedGroup":{"id":"$support"}}""", "root").status)
        call("POST", "$ADMIN/$id", """{"permittedGroup":{"id":"$allUsers"},$statusField,$accepted}""", "root")
        // After acceptance, changes to the policy, the status field and the status are all
        // ignored.
        val agreement = call("POST", "$ADMIN/$id", """{"userResolutionPolicy":{"name":"CREATE_NEW"},"statusField":null,"status":{"name":"DECLINED"}}""", "root").json
        assertEquals(listOf("FIXED_USER", "ACCEPTED", "All Users"), listOf(agreement["userResolutionPolicy"]["name"], agreement["status"]["name"], agreement["permittedGroup"]["name"]).map { it.asText() })
        assertEquals(fieldId("Ticket Status"), agreement["statusField"]["id"].asText())
    }

    @Test
    fun `public comments carry only the attachments the guest may read`() {
        call("PUT", "files/p.txt", "x", base = helpDesk)
        // d becomes the description, and c becomes a comment carrying p.txt.
        val comments = ""","comments":[{"uuid":"d","author":{"uuid":"p"},"body":"D"},
            {"uuid":"c","author":{"uuid":"p","name":"P"},"body":"C","attachments":[{"url":"$helpDesk/files/p.txt","filename":"p.txt"}]}]"""
        listOf("p1" to true, "p2" to false).forEach { (uuid, public) ->
            agreement(uuid, ""","allows_public_comments":$public""")
            ticket(uuid, "t$uuid", comments)
            pushed("sharing/tickets/t$uuid")
            // Restricts the issue to a group other than all users.
            onIssue("t$uuid") { permittedGroup.add(XdUserGroup.filter { it.allUsersGroup eq false }.firstOrNull()!!) }
            call("POST", "issues/${issueId("t$uuid")}/comments", "again", user = "root")
            // Waits for the host comment to be pushed. comments[0] is c, with p.txt.
            val attachments = pushed("sharing/tickets/t$uuid") { it["comments"].size() == 2 }["comments"][0]["attachments"]
            // With public comments allowed, the attachment is withheld. Otherwise it is kept.
            assertEquals(if (public) 0 else 1, attachments.size())
        }
    }

    @Test
    fun `a comment processed once is not added again, even when it is gone`() {
        agreement("c1")
        val comment = ""","comments":[{"uuid":"d","author":{"uuid":"x"},"body":"D"},{"uuid":"c","author":{"uuid":"x","name":"X"},"body":"C"}]"""
        ticket("c1", "tc1", comment)
        // Deletes the only comment, c, from the issue.
        onIssue("tc1") { comments.asSequence().single().delete() }
        ticket("c1", "tc1", comment, "PUT")
        // Resending c does not bring it back.
        assertEquals(0, issue("tc1")["comments"].size())
    }

    @Test
    fun `links keep a sender URL without sharing, and a ticket without an id has none`() {
        agreement("l1", ""","sender_url":"$helpDesk/desk"""")
        ticket("l1", "tl1")
        // A sender URL not ending in /sharing is used as the link URL unchanged.
        assertEquals("$helpDesk/desk", issue("tl1")["links"][0]["url"].asText())
        // With original_id 0, no link is made.
        ticket("l1", "tl2", ""","original_id":0""")
        assertEquals(0, issue("tl2")["links"].size())
    }

    @Test
    fun `a blank subject gets the localized summary and the request body is logged`() {
        agreement("b1")
        // A subject of one space counts as blank. The request body is logged to standard error.
        val log = logged { ticket("b1", "tb1", ""","subject":" """") }
        assertEquals("Help desk ticket tb1", issue("tb1")["summary"].asText())
        assertTrue(""""uuid":"tb1"""" in log)
    }

    @Test
    fun `an unreadable requested time falls back to now`() {
        agreement("d1")
        val before = System.currentTimeMillis()
        ticket("d1", "td1", ""","requested_at":"yesterday"""")
        // created falls between the times taken before and after the call.
        assertTrue(issue("td1")["created"].asLong() in before..System.currentTimeMillis())
    }
}
