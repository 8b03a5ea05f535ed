/*
 * Keeps one WebSocket to a gateway session, sending JSON envelopes of a type plus a data object
 * and turning received envelopes into GatewayEvents callbacks. connect stores the options and
 * opens a socket at the URL that buildGatewayClientUrl composes, while Listener publishes progress
 * through status. When the current socket closes or fails, scheduleReconnect reopens it after 500,
 * 1500 and then 3000 ms before settling on Disconnected. The manualDisconnect flag and the Ended
 * status both stop retries, and listener callbacks from any socket other than the current one are
 * ignored.
 */
package com.elbelix.android.data

import android.util.Base64
import java.net.URI
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Thin WebSocket pipe to the gateway: session envelopes are built directly,
 * inbound envelopes are translated to events, and reconnects are automatic.
 */
class GatewayWebSocket(
    private val scope: CoroutineScope,
    private val events: GatewayEvents,
) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * OkHttp sends a ping every 20 s, and a missing pong surfaces as onFailure, which then
     * triggers a reconnect.
     */
    private val http = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()

    private val _status = MutableStateFlow(GatewayStatus.Disconnected)
    val status: StateFlow<GatewayStatus> = _status

    /**
     * Volatile because Listener callbacks run on OkHttp threads and compare their socket against
     * this field.
     */
    @Volatile
    private var webSocket: WebSocket? = null
    /**
     * Kept so that scheduleReconnect can reopen with the same token, session, host and size.
     */
    private var lastOptions: GatewayConnectOptions? = null
    /**
     * Stays true from disconnect until the next connect, and blocks reconnects both in the
     * listener and inside a pending retry job.
     */
    private var manualDisconnect = false
    private var retryJob: Job? = null
    /**
     * Index into RETRY_DELAYS_MS, reset by connect and by every successful onOpen.
     */
    private var retryAttempt = 0

    fun connect(options: GatewayConnectOptions) {
        // Closes any previous socket and cancels a pending retry; resetStatus = false avoids a
        // brief Disconnected before Connecting.
        disconnect(resetStatus = false)
        // Must follow the disconnect call, which sets this flag to true.
        manualDisconnect = false
        retryAttempt = 0
        lastOptions = options
        _status.value = GatewayStatus.Connecting
        open(options)
    }

    fun disconnect(resetStatus: Boolean = true) {
        manualDisconnect = true
        retryJob?.cancel()
        retryJob = null
        // Clearing the field makes the old socket's later onClosed or onFailure return early.
        webSocket?.close(1000, "client detach")
        webSocket = null
        // Ended is preserved so that a finished session does not turn back into a plain
        // disconnect.
        if (resetStatus && _status.value != GatewayStatus.Ended) {
            _status.value = GatewayStatus.Disconnected
        }
    }

    fun sendData(sessionId: String, bytes: ByteArray) {
        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        sendEnvelope(
            "session.data",
            buildJsonObject {
                put("session_id", sessionId)
                put("data", b64)
            },
        )
    }

    fun sendResize(sessionId: String, cols: Int, rows: Int) {
        // Non-positive sizes, such as a 0x0 layout, are dropped without sending anything.
        if (cols <= 0 || rows <= 0) return
        sendEnvelope(
            "session.resize",
            buildJsonObject {
                put("session_id", sessionId)
                put("cols", cols)
                put("rows", rows)
            },
        )
    }

    fun sendClose(sessionId: String) {
        sendEnvelope("session.close", buildJsonObject { put("session_id", sessionId) })
        // Set immediately, so the socket closing afterwards does not schedule a reconnect.
        _status.value = GatewayStatus.Ended
    }

    private fun open(options: GatewayConnectOptions) {
        val request = Request.Builder().url(buildGatewayClientUrl(options)).build()
        webSocket = http.newWebSocket(request, Listener())
    }

    private fun sendEnvelope(type: String, data: JsonObject) {
        val payload = buildJsonObject {
            put("type", type)
            put("data", data)
        }
        // Without a socket the envelope is silently dropped.
        webSocket?.send(payload.toString())
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // A socket that disconnect or a later connect let go of stays gone.
            if (webSocket !== this@GatewayWebSocket.webSocket) return
            retryAttempt = 0
            _status.value = GatewayStatus.Connected
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Text that is not a JSON object is ignored rather than thrown on the OkHttp thread.
            val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
            when (obj.string("type")) {
                "session.ready" -> events.onReady()
                "session.resumed" -> events.onResumed()
                "session.data" -> {
                    // A missing or blank data field produces no onOutput call.
                    val data = obj.dataObject()?.string("data").orEmpty()
                    if (data.isNotBlank()) events.onOutput(Base64.decode(data, Base64.DEFAULT))
                }
                "session.updated" -> {
                    val snapshot = obj.dataObject()?.get("snapshot")?.jsonObject ?: return
                    val cols = snapshot.int("cols")
                    val rows = snapshot.int("rows")
                    // Absent or non-integer sizes read as 0 through int() and are skipped.
                    if (cols > 0 && rows > 0) events.onEffectiveSize(cols, rows)
                }
                "session.closed" -> {
                    // Set before the callback so that the server's following close does not
                    // reconnect.
                    _status.value = GatewayStatus.Ended
                    val exit = obj.dataObject()?.get("exit_code")?.jsonPrimitive?.intOrNull
                    events.onClosed(exit)
                }
                "error" -> events.onError(obj.dataObject()?.string("message") ?: "Gateway error")
                else -> Unit
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // A server-side close reconnects like a failure, except after a manual disconnect, for a
            // socket let go of, or once the session has ended.
            if (webSocket !== this@GatewayWebSocket.webSocket) return
            if (!manualDisconnect && _status.value != GatewayStatus.Ended) scheduleReconnect()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (webSocket !== this@GatewayWebSocket.webSocket) return
            // Failures after a manual disconnect or an ended session are not reported as errors.
            if (!manualDisconnect && _status.value != GatewayStatus.Ended) {
                events.onError(t.message ?: "Gateway connection failed")
                scheduleReconnect()
            }
        }
    }

    private fun scheduleReconnect() {
        if (manualDisconnect || _status.value == GatewayStatus.Ended) return
        val options = lastOptions ?: return
        // Each failure consumes one delay: attempts 0, 1 and 2 wait 500, 1500 and 3000 ms, and the
        // next failure finds index 3 and gives up.
        if (retryAttempt >= RETRY_DELAYS_MS.size) {
            _status.value = GatewayStatus.Disconnected
            return
        }
        val delayMs = RETRY_DELAYS_MS[retryAttempt++]
        _status.value = GatewayStatus.Connecting
        // Cancelling the old job keeps at most one pending reopen.
        retryJob?.cancel()
        retryJob = scope.launch {
            delay(delayMs)
            // Rechecked after the delay because disconnect or a session close may have happened
            // meanwhile.
            if (!manualDisconnect && _status.value != GatewayStatus.Ended) open(options)
        }
    }

    private fun JsonObject.dataObject(): JsonObject? = this["data"]?.jsonObject

    private fun JsonObject.string(name: String): String =
        this[name]?.jsonPrimitive?.content.orEmpty()

    private fun JsonObject.int(name: String): Int =
        this[name]?.jsonPrimitive?.intOrNull ?: 0

    companion object {
        private val RETRY_DELAYS_MS = longArrayOf(500, 1500, 3000)
    }
}

/** Builds the gateway client WebSocket URL, carrying the gateway origin's base path. */
internal fun buildGatewayClientUrl(options: GatewayConnectOptions): String {
    // Trimming trailing slashes keeps the base path from ending in "/" before "/ws/client" is
    // appended.
    val base = URI(options.gatewayUrl.trimEnd('/'))
    // http and https map to ws and wss, and any other or missing scheme falls back to ws.
    val scheme = when (base.scheme?.lowercase(Locale.ROOT)) {
        "https", "wss" -> "wss"
        else -> "ws"
    }
    val authority = base.rawAuthority ?: base.host ?: throw IllegalStateException("Gateway URL must include host")
    // For example, a URL with path "/proxy/" trims to "/proxy" and yields
    // ".../proxy/ws/client?...", while a bare host yields "/ws/client".
    val basePath = base.rawPath?.takeIf { it.isNotBlank() && it != "/" } ?: ""
    // Each name and value is form-encoded, so a space becomes "+" and "&" becomes "%26".
    val query = listOf(
        "token" to options.token,
        "session_id" to options.sessionId,
        "host_id" to options.hostId,
        "cols" to options.cols.toString(),
        "rows" to options.rows.toString(),
    ).joinToString("&") { (name, value) ->
        "${name.urlEncode()}=${value.urlEncode()}"
    }
    return "$scheme://$authority$basePath/ws/client?$query"
}

private fun String.urlEncode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
