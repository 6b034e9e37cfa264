package jetbrains.youtrack.zendesk.rest.integration.resources

/**
 * Explicit UTF-8 charset so the response encoding is fixed.
 */
const val XML = "application/xml;charset=UTF-8"
const val JSON = "application/json;charset=UTF-8"
