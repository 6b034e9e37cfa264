/*
 * Links JAX-RS providers to the resource methods that carry this annotation.
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

import javax.ws.rs.NameBinding

@NameBinding
@Retention(AnnotationRetention.RUNTIME)
annotation class BackupRequestBody
