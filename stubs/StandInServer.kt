// Stand-in for the remote-terminal server, which commands other machines and is not rebuilt here.
// Test scope only: it serves the app's HTTP contract on loopback through OkHttp's MockWebServer,
// for the account and hosts that its caller gives it, and issues a random token at each sign-in.
package stubs

import com.elbelix.android.data.Host
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StandInServer(private val email: String, private val password: String, val hosts: MutableList<Host>) : Dispatcher() {
    private val server = MockWebServer().also { it.dispatcher = this; it.start() }
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    val sessions = ConcurrentHashMap<String, Session>()
    val url = server.url("/").toString()

    inner class Session(val id: String, val hostId: String, var cols: Int, var rows: Int) {
        fun json() = buildJsonObject {
            put("id", id); put("host_id", hostId); put("shell", "sh"); put("cols", cols); put("rows", rows)
            put("subscribers", 0); put("gateway_url", null); put("created_at", "2026-12-18T00:00:00Z")
        }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        if (request.method == "POST" && path == "/api/auth/login") {
            val body = Json.parseToJsonElement(request.body.readUtf8()).jsonObject
            if (body["email"]?.jsonPrimitive?.content != email || body["password"]?.jsonPrimitive?.content != password) {
                return error(401, "Invalid email or password")
            }
            val token = UUID.randomUUID().toString().also { tokens += it }
            return answer(200, buildJsonObject {
                put("access_token", token); put("refresh_token", UUID.randomUUID().toString())
                put("user_id", "user-1"); put("email", email)
            })
        }
        if (request.getHeader("Authorization")?.removePrefix("Bearer ") !in tokens) return error(401, "Unauthorized")
        if (path == "/api/hosts") return answer(200, JsonArray(hosts.map(::hostJson)))
        val hostId = Regex("/api/hosts/([^/]+)/sessions").matchEntire(path)?.groupValues?.get(1)
        if (hostId == null || hosts.none { it.id == hostId }) return error(404, "Unknown host")
        if (request.method == "GET") {
            return answer(200, JsonArray(sessions.values.filter { it.hostId == hostId }.map { it.json() }))
        }
        val size = Json.parseToJsonElement(request.body.readUtf8()).jsonObject
        val session = Session(UUID.randomUUID().toString().take(8), hostId, size["cols"]!!.jsonPrimitive.int, size["rows"]!!.jsonPrimitive.int)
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
