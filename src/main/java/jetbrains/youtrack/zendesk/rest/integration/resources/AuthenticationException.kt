package jetbrains.youtrack.zendesk.rest.integration.resources

/**
 * AuthenticationExceptionMapper turns this into a 401 response with the challenge header.
 */
class AuthenticationException : RuntimeException()
