/*
 * The host's start: seeds the store, builds the Spring context over the plug-in, and serves the
 * plug-in's REST beans and resources with a few host endpoints through Jersey on the JDK's HTTP
 * server. Every request runs inside a store transaction, rolled back when it is answered with an
 * error status, as the user its Basic login names, else the guest; sign-in is not rebuilt, so no
 * password is checked.
 */
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.Executors
import javax.ws.rs.Path
import javax.ws.rs.ext.Provider
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.event.EventIssueListener
import jetbrains.charisma.rest.JacksonObjectMapperProvider
import jetbrains.exodus.core.execution.JobProcessorAdapter
import jetbrains.mps.webr.rpc.rest.runtime.AnnotationFilterConfig
import jetbrains.mps.webr.rpc.rest.runtime.TransformerParamConverterProvider
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.commands.CommandService
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import org.glassfish.jersey.jackson.JacksonFeature
import org.glassfish.jersey.jdkhttp.JdkHttpHandlerContainer
import org.glassfish.jersey.server.ContainerFactory
import org.glassfish.jersey.server.ResourceConfig
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.core.type.filter.AnnotationTypeFilter
import webr.framework.controller.BaseApplication
import webr.framework.controller.Request
import webr.framework.url.UrlUtil

const val PLUGIN_PACKAGE = "jetbrains.youtrack.zendesk"

class Host(port: Int) {
    private val store = LegacyStoreContainer.store
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url get() = "http://127.0.0.1:${server.address.port}"

    val context = AnnotationConfigApplicationContext()

    init {
        store.transactional { seed() }
        UrlUtil.baseUrl = url
        ServiceLocator.context = context
        context.beanFactory.registerSingleton("integrationsJobProcessor", JobProcessorAdapter())
        context.beanFactory.registerSingleton("commandService", CommandService())
        context.beanFactory.registerSingleton("eventIssueListener", EventIssueListener())
        context.scan(PLUGIN_PACKAGE)
        context.refresh()

        val config = ResourceConfig(JacksonFeature::class.java, JacksonObjectMapperProvider::class.java, HostResource::class.java)
        (context.getBeansWithAnnotation(Provider::class.java).values + context.getBeansWithAnnotation(Path::class.java).values +
                context.getBeansOfType(AnnotationFilterConfig::class.java).values).forEach { config.register(it) }
        config.register(TransformerParamConverterProvider(context.getBeansOfType(TransformerStringReader::class.java).values))
        val beanTypes = context.beanDefinitionNames.mapNotNull { context.getType(it) }
        ClassPathScanningCandidateComponentProvider(false).apply { addIncludeFilter(AnnotationTypeFilter(Path::class.java)) }
                .findCandidateComponents(PLUGIN_PACKAGE).map { Class.forName(it.beanClassName) }
                .filter { it !in beanTypes }.forEach { config.register(it) }

        val jersey = ContainerFactory.createContainer(JdkHttpHandlerContainer::class.java, config)
        server.createContext("/") { exchange ->
            store.transactional {
                val login = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ")
                        ?.let { String(Base64.getDecoder().decode(it)).substringBefore(":") }
                val user = XdUser.filter { it.login eq login }.firstOrNull()?.entity
                try {
                    BaseApplication.serve(Request(exchange.requestMethod, exchange.requestURI.toString(), user)) { jersey.handle(exchange) }
                } finally {
                    if (exchange.responseCode >= 400) {
                        store.rollback()
                    }
                }
            }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    /** root (admin), jane and guest; all users and one more group; a project led by root with three fields. */
    private fun seed() {
        if (XdUser.all().firstOrNull() != null) {
            return
        }
        val root = XdUser.new { login = "root"; fullName = "Root" }
        XdUser.new { login = "jane"; fullName = "Jane Doe" }
        XdUser.new { login = "guest"; fullName = "Guest" }
        XdUserGroup.new { name = "All Users"; allUsersGroup = true }
        XdUserGroup.new { name = "Support" }
        val project = XdProject.new { shortName = "SP"; leader = root }
        listOf("Ticket Status" to listOf("new", "open", "pending", "solved"), "Priority" to listOf("Normal", "Critical")).forEach { (name, values) ->
            project.fields.add(XdBundleProjectCustomField.new {
                prototype = XdCustomFieldPrototype.new { this.name = name; typeName = "bundle" }
                bundle = XdFieldBundle.new { values.forEach { createElement(it) } }
            })
        }
        project.fields.add(XdProjectCustomField.new { prototype = XdCustomFieldPrototype.new { name = "Customer"; typeName = "string" } })
    }
}

class StandIns(val host: Host, val helpDesk: HelpDesk)

private val standIns by lazy { StandIns(Host(0), HelpDesk(0)) }

/** Starts the host and the help-desk stand-in on free ports, once per process. */
fun startForTests() = standIns

fun main(args: Array<String>) {
    val host = Host(args.firstOrNull()?.toInt() ?: System.getProperty("port")?.toInt() ?: 8080)
    println("host at ${host.url}")
    LegacyStoreContainer.store.transactional {
        XdUser.all().asSequence().forEach { println("user ${it.login}: id ${it.entity.toIdString()}") }
        XdUserGroup.all().asSequence().forEach { println("group ${it.name}: id ${it.entity.toIdString()}") }
        XdProject.all().asSequence().forEach { project ->
            println("project ${project.shortName}: id ${project.entity.toIdString()}")
            project.fields.asSequence().forEach { println("field ${it.prototype.name}: id ${it.entity.toIdString()}") }
        }
    }
}
