/*
 * The help-desk stand-in: keeps each PUT body under its path, prints it, and answers GET with
 * what it keeps.
 */
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class HelpDesk(port: Int) {
    private val kept = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val path = it.requestURI.path
                // Any method but PUT reads the kept body, and no caller's credentials are checked,
                // unlike a real help desk's API.
                if (it.requestMethod == "PUT") {
                    kept[path] = it.requestBody.readBytes()
                    println("help desk: PUT $path\n${String(kept.getValue(path))}")
                    it.sendResponseHeaders(200, -1)
                } else {
                    val body = kept[path]
                    it.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                    body?.let(it.responseBody::write)
                }
            }
        }
        server.start()
    }
}

fun main(args: Array<String>) {
    val helpDesk = HelpDesk(args.firstOrNull()?.toInt() ?: System.getProperty("port")?.toInt() ?: 8081)
    println("help desk stand-in at ${helpDesk.url}")
}
