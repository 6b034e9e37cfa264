package jetbrains.youtrack.zendesk

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpHeaders
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.zendesk.persistent.XdTicketSharingInfo
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import org.junit.jupiter.api.Assertions.fail
import standin.startForTests

val standIns = startForTests()
val helpDesk = standIns.helpDesk.url
const val ADMIN = "admin/integrations/zendesk/agreements"
private val http = HttpClient.newHttpClient()
private val mapper = ObjectMapper()

class Answer(val status: Int, val body: String, val headers: HttpHeaders) {
    // The body is parsed again on every access.
    val json: JsonNode get() = mapper.readTree(body)
}

fun <T> inStore(block: () -> T) = LegacyStoreContainer.store.transactional(block)

/**
 * Every request is sent as JSON. A null body sends none.
 */
fun call(method: String, path: String, body: String? = null, user: String? = null, token: String? = null, base: String = standIns.host.url): Answer {
    val request = HttpRequest.newBuilder(URI("$base/$path")).header("Content-Type", "application/json")
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
    // Basic auth uses the login with an empty password.
    user?.let { request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$it:".toByteArray())) }
    token?.let { request.header("X-Ticket-Sharing-Token", it) }
    return http.send(request.build(), HttpResponse.BodyHandlers.ofString()).let { Answer(it.statusCode(), it.body(), it.headers()) }
}

/** What the help-desk stand-in keeps under the path, once it satisfies the condition. */
fun pushed(path: String, until: (JsonNode) -> Boolean = { true }): JsonNode {
    // Polls up to 100 times at 50 ms intervals, about 5 s, and returns the first 200 answer that
    // until accepts.
    repeat(100) {
        call("GET", path, base = helpDesk).takeIf { it.status == 200 }?.json?.takeIf(until)?.let { return it }
        Thread.sleep(50)
    }
    // fail throws. The throw below only gives the function a value of its return type.
    fail<Unit>("nothing pushed to $path")
    throw IllegalStateException()
}

/**
 * Finds the id of the first project's field whose prototype has this name.
 */
fun fieldId(name: String) = inStore { XdProject.all().firstOrNull()!!.fields.asSequence().first { it.prototype.name == name }.entity.toIdString() }

val project = inStore { XdProject.all().firstOrNull()!!.entity.toIdString() }

/**
 * extra goes inside the JSON object, so it starts with a comma. A repeated key, as in ,"name":"",
 * overrides the default when the parser keeps the last value.
 */
fun invite(uuid: String, extra: String = "", path: String = uuid) = call("POST", "networkedhelpdesk/agreements/$path",
        """{"uuid":"$uuid","name":"$uuid","access_key":"k","status":"pending","receiver_url":"r","sender_url":"$helpDesk/sharing",
            "allows_public_comments":true,"sync_tags":true,"sync_custom_fields":true$extra}""")

/**
 * Matches on name, which invite sets to the uuid.
 */
fun adminId(uuid: String) = call("GET", ADMIN, user = "root").json.first { it["name"].asText() == uuid }["id"].asText()

/** An agreement invited, then given the project and the update by the admin API; its admin id. */
fun agreement(uuid: String, extra: String = "", update: String = """"statusField":{"id":"${fieldId("Ticket Status")}"},"status":{"name":"ACCEPTED"}"""): String {
    invite(uuid, extra)
    // Sets the project together with the update in one admin POST.
    return adminId(uuid).also { call("POST", "$ADMIN/$it", """{"project":{"id":"$project"},$update}""", "root") }
}

/**
 * The token pairs the agreement uuid with k, the access key that invite sends.
 */
fun ticket(agreement: String, uuid: String, extra: String = "", method: String = "POST") = call(method, "networkedhelpdesk/tickets/$uuid",
        """{"uuid":"$uuid","original_id":7,"subject":"Subject $uuid","status":"open","requester":{"uuid":"r-$uuid","name":"Requester $uuid"},
            "current_actor":{"uuid":"r-$uuid","name":"Requester $uuid"}$extra}""", token = "$agreement:k")

/**
 * The readable id of the issue that the ticket's sharing record points to.
 */
fun issueId(ticket: String) = inStore { XdTicketSharingInfo.filter { it.uuid eq ticket }.firstOrNull()!!.issue.idReadable }

fun issue(ticket: String) = call("GET", "issues/${issueId(ticket)}").json

fun JsonNode.texts(field: String) = this[field].map { it.asText() }

/** What the action logs. */
fun logged(action: () -> Unit): String {
    val log = ByteArrayOutputStream()
    val err = System.err
    // Standard error goes to the buffer with auto-flush. finally restores it even if the action
    // throws.
    System.setErr(PrintStream(log, true))
    try {
        action()
    } finally {
        System.setErr(err)
    }
    return log.toString()
}
