/*
 * Stand-in for the host's JSON mapper: names come from the XmlElement annotations, unknown
 * properties are ignored.
 */
package jetbrains.charisma.rest

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule
import javax.ws.rs.ext.ContextResolver
import javax.ws.rs.ext.Provider

@Provider
class JacksonObjectMapperProvider : ContextResolver<ObjectMapper> {
    private val mapper = ObjectMapper()
            .registerModule(JaxbAnnotationModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    override fun getContext(type: Class<*>?) = mapper
}
