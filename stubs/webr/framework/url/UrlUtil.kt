/*
 * Stand-in for the host's URL builder: absolute URLs under the host's base.
 */
package webr.framework.url

import java.net.URLEncoder

class UrlBuilder(private val url: String) {
    fun addPathElementsEncoded(vararg elements: String) = UrlBuilder(elements.fold(url) { path, element -> "$path/$element" })

    fun addPathElements(vararg elements: String?) = addPathElementsEncoded(*elements.map { URLEncoder.encode(it, "UTF-8") }.toTypedArray())

    fun addQueryParameters() = url

    override fun toString() = url
}

object UrlUtil {
    /** The host's base URL, set by its start. */
    var baseUrl = "http://127.0.0.1:8080"

    fun getRestPathUri(path: String) = UrlBuilder("$baseUrl/$path")
}
