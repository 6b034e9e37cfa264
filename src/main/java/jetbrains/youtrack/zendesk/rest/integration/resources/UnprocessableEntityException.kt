/*
 * Unchecked exception that UnprocessableEntityExceptionMapper turns into a 422 response.
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

class UnprocessableEntityException : RuntimeException {
    constructor() : super()
    constructor(msg: String) : super(msg)
}
