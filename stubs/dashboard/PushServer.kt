/*
 * Stand-in for the dashboard's push endpoints (the server side at https://dashboard.example), which
 * can't be had here. It runs in-process on 127.0.0.1 on a free port. Register without a session
 * cookie answers 401; with one it keeps the token under that session. Unregister drops the token.
 * Any other path answers 404.
 */
package dashboard

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class PushServer : AutoCloseable {
    private val tokens = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** The token registered under a session cookie, or null. */
    fun tokenFor(session: String): String? = tokens[session]

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val session = exchange.requestHeaders.getFirst("Cookie").orEmpty()
            val body = exchange.requestBody.readBytes().decodeToString()
            val token = runCatching { JSONObject(body).getString("token") }.getOrDefault("")
            val (status, message) = when {
                path != "/api/push/register" && path != "/api/push/unregister" -> 404 to "Not found"
                session.isBlank() -> 401 to "Login required"
                path == "/api/push/register" -> { tokens[session] = token; 200 to "Token registered" }
                else -> { tokens.values.remove(token); 200 to "Token removed" }
            }
            val reply = JSONObject().put("ok", status == 200).put("message", message).toString().toByteArray()
            exchange.sendResponseHeaders(status, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
