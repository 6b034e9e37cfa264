/*
 * Stand-in for the host's REST runtime on Jersey: resources, path parameters converted by named
 * string readers, and request filters bound to resources by an annotation.
 */
package jetbrains.mps.webr.rpc.rest.runtime

import java.lang.reflect.Type
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.ext.ParamConverter
import javax.ws.rs.ext.ParamConverterProvider
import org.glassfish.jersey.server.ExtendedUriInfo

interface Resource

@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Transformer(val name: String)

abstract class TransformerStringReader<T>(val name: String) {
    abstract fun fromString(source: String): T
}

/** Converts parameters annotated with @Transformer by the reader of that name. */
class TransformerParamConverterProvider(private val readers: Collection<TransformerStringReader<*>>) : ParamConverterProvider {
    override fun <T> getConverter(rawType: Class<T>, genericType: Type?, annotations: Array<Annotation>): ParamConverter<T>? {
        val name = annotations.filterIsInstance<Transformer>().firstOrNull()?.name ?: return null
        val reader = readers.first { it.name == name }
        return object : ParamConverter<T> {
            override fun fromString(value: String): T = rawType.cast(reader.fromString(value))

            override fun toString(value: T) = value.toString()
        }
    }
}

/** Runs the filter for resources whose class carries the annotation, sub-resources included. */
class AnnotationFilterConfig(private val annotation: Class<out Annotation>, filter: Class<out ContainerRequestFilter>) : ContainerRequestFilter {
    private val filter = filter.getDeclaredConstructor().newInstance()

    override fun filter(context: ContainerRequestContext) {
        val resource = (context.uriInfo as ExtendedUriInfo).matchedResources.firstOrNull() ?: return
        if (resource.javaClass.isAnnotationPresent(annotation)) {
            filter.filter(context)
        }
    }
}
