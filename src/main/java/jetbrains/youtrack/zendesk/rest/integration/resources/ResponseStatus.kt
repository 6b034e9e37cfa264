/*
 * Supplies a Response.StatusType for 422 Unprocessable Entity so mappers can return that code,
 * deriving its family from the code's hundreds digit.
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

import javax.ws.rs.core.Response

@Suppress("unused")
enum class ResponseStatus : Response.StatusType {
    UNPROCESSABLE_ENTITY(422, "Unprocessable Entity");

    private val code: Int
    private val reason: String
    private val family: Response.Status.Family

    private constructor(code: Int, reason: String) {
        this.code = code
        this.reason = reason
        // Integer division keeps the hundreds digit: 422 / 100 is 4, giving CLIENT_ERROR; codes
        // outside 100–599 fall to OTHER.
        family = when (code / 100) {
            1 -> Response.Status.Family.INFORMATIONAL
            2 -> Response.Status.Family.SUCCESSFUL
            3 -> Response.Status.Family.REDIRECTION
            4 -> Response.Status.Family.CLIENT_ERROR
            5 -> Response.Status.Family.SERVER_ERROR
            else -> Response.Status.Family.OTHER
        }

    }

    override fun getFamily(): Response.Status.Family {
        return family
    }

    override fun getStatusCode(): Int {
        return code
    }

    /**
     * The reason phrase comes through toString, which returns the stored reason.
     */
    override fun getReasonPhrase(): String {
        return this.toString()
    }

    override fun toString(): String {
        return reason
    }
}
