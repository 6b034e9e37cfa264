/*
 * Spring configuration that exposes the root REST resource as a bean and pairs the
 * BackupRequestBody annotation with BackupRequestBodyRequestFilter, which stores each request
 * body.
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

import jetbrains.mps.webr.rpc.rest.runtime.AnnotationFilterConfig
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class ZendeskResourcesConfig {

    @Bean(name = ["zendesk.RootResource"])
    open fun rootResource() = ZendeskRootResource()

    @Bean(name = ["zendesk.BackupRequestBody"])
    open fun storeRequestBody(): AnnotationFilterConfig =
            AnnotationFilterConfig(BackupRequestBody::class.java, BackupRequestBodyRequestFilter::class.java)
}
