// Stand-in for the remote-terminal server, which commands other machines and is not rebuilt here.
// Test scope: it serves the app's HTTP contract and gateway on loopback through MockWebServer, for
// the account and hosts that its caller gives it, with a real `sh` behind each session.
package stubs

import com.elbelix.android.data.*
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.serialization.json.*
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.*

class StandInServer(private val email: String, private val password: String, val hosts: MutableList<Host>) : Dispatcher() {
    private val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val tokens = ConcurrentHashMap.newKeySet<String>()
    val sessions = ConcurrentHashMap<String, Session>()
    val url = server.url("/").toString()

    inner class Session(val id: String, val hostId: String, var cols: Int, var rows: Int) : WebSocketListener() {
        private val shell = ProcessBuilder("sh").redirectErrorStream(true).start()
        var attaches = 0
        @Volatile private var socket: WebSocket? = null

        init {
            thread(isDaemon = true) {
                val buffer = ByteArray(4096)
                while (true) {
                    val n = shell.inputStream.read(buffer)
                    if (n < 0) break
                    send("session.data", buildJsonObject { put("session_id", id); put("data", Base64.getEncoder().encodeToString(buffer.copyOf(n))) })
                }
                send("session.closed", buildJsonObject { put("session_id", id); put("exit_code", shell.waitFor()) })
            }
        }

        fun json() = buildJsonObject {
            put("id", id); put("host_id", hostId); put("shell", "sh"); put("cols", cols); put("rows", rows)
            put("subscribers", if (socket == null) 0 else 1); put("gateway_url", null); put("created_at", "2026-12-18T00:00:00Z")
        }

        private fun send(type: String, data: JsonObject) = socket?.send(envelope(type, data))

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            send(if (++attaches == 1) "session.ready" else "session.resumed", buildJsonObject { put("session_id", id) })
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val envelope = Json.parseToJsonElement(text).asObject()
            val data = envelope.getValue("data").asObject()
            when (envelope.string("type")) {
                "session.data" -> shell.outputStream.run { write(Base64.getDecoder().decode(data.string("data"))); flush() }
                "session.resize" -> {
                    cols = data.int("cols")
                    rows = data.int("rows")
                    send("session.updated", buildJsonObject { putJsonObject("snapshot") { put("cols", cols); put("rows", rows) } })
                }
                "session.close" -> shell.destroy()
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            if (socket == webSocket) socket = null
            webSocket.close(1000, null)
        }
    }

    private object Refusal : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(envelope("error", buildJsonObject { put("message", "Unknown token or session") }))
            webSocket.close(1008, null)
        }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        val body = runCatching { Json.parseToJsonElement(request.body.readUtf8()).asObject() }.getOrNull()
        if (path == "/ws/client") {
            val session = sessions[url.queryParameter("session_id")]?.takeIf { url.queryParameter("token") in tokens }
            return MockResponse().withWebSocketUpgrade(session ?: Refusal)
        }
        if (path == "/api/auth/login") {
            if (body?.string("email") != email || body.string("password") != password) return error(401, "Invalid email or password")
            val token = UUID.randomUUID().toString().also { tokens += it }
            return answer(200, buildJsonObject {
                put("access_token", token); put("refresh_token", UUID.randomUUID().toString())
                put("user_id", "user-1"); put("email", email)
            })
        }
        if (request.getHeader("Authorization")?.removePrefix("Bearer ") !in tokens) return error(401, "Unauthorized")
        if (path == "/api/hosts") return answer(200, JsonArray(hosts.map(::hostJson)))
        val hostId = Regex("/api/hosts/([^/]+)/sessions").matchEntire(path)?.groupValues?.get(1)
        if (hosts.none { it.id == hostId }) return error(404, "Unknown host")
        if (request.method == "GET") return answer(200, JsonArray(sessions.values.filter { it.hostId == hostId }.map { it.json() }))
        val session = Session("s${sessions.size + 1}", hostId!!, body!!.int("cols"), body.int("rows"))
        sessions[session.id] = session
        return answer(201, session.json())
    }

    private fun hostJson(host: Host) = buildJsonObject {
        put("id", host.id); put("name", host.name); put("os", host.os); put("hostname", host.hostname)
        put("arch", host.arch); put("online", host.online); put("last_seen_at", host.lastSeenAt)
        put("created_at", host.createdAt); put("gateway_url", host.gatewayUrl)
    }

    private fun answer(code: Int, body: JsonElement) = MockResponse().setResponseCode(code).setBody(body.toString())

    private fun error(code: Int, message: String) = answer(code, buildJsonObject { put("error", message) })

    fun close() = server.shutdown()
}

private fun envelope(type: String, data: JsonObject) = buildJsonObject { put("type", type); put("data", data) }.toString()
