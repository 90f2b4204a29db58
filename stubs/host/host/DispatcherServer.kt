// Stand-in for the game's dispatcher server, which is not rebuilt here: a plain HTTP server on
// this machine that answers the dispatcher POST with {status, msg, data} built from its settings
// and the request, and serves the game page (and any file put in `files`) for HEAD and GET.
package host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class DispatcherServer(port: Int = 0) {
    var status = 0
    var switchOn = true
    var h5Type = 1
    var httpDns = false
    var country = "BR"
    var childBrand = ""
    /** `|`-separated candidates for the game URL; null means this server's own game page. */
    var jumpUrls: String? = null
    val requests = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    var lastAnswer: JSONObject? = null
    val files = ConcurrentHashMap<String, ByteArray>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/"
    val gameUrl get() = "${baseUrl}game/index.html"

    init {
        files["/game/index.html"] = "<html><body>game</body></html>".toByteArray()
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "POST") {
            val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            requests.add(path to request)
            val data = JSONObject()
                .put("switch", switchOn)
                .put("h5_url", "")
                .put("jump_urls", jumpUrls ?: gameUrl)
                .put("http_dns", httpDns)
                .put("country", country)
                .put("h5_type", h5Type)
                .put("child_brd", childBrand.ifEmpty { request.optString("parent_brd") })
            val answer = JSONObject().put("status", status).put("msg", if (status == 0) "ok" else "refused").put("data", data)
            lastAnswer = answer
            reply(exchange, 200, answer.toString().toByteArray(), "application/json")
            return
        }
        val body = files[path]
        if (body == null) reply(exchange, 404, ByteArray(0), "text/plain")
        else reply(exchange, 200, body, if (path.endsWith(".html")) "text/html" else "application/octet-stream")
    }

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        if (exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(code, -1)
        } else {
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.write(body)
        }
    }
}
