/*
 * Wraps the server's JSON-over-HTTP API. Each public method builds an optional JSON body and sends
 * it through `call`. `call` reads the base URL from settings on every request, adds the stored
 * bearer token and returns the parsed response, which the method then maps into `LoginResponse`,
 * `Host` or `RemoteSession`. `login` saves the returned tokens, so later calls carry the new
 * access token. Any non-2xx answer surfaces as `ApiException`.
 */
package com.elbelix.android.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.*
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The server's HTTP API; the base URL is read from [settings] at each call. */
class ElbelixApi(private val settings: SettingsStore, val tokenStore: SecureTokenStore) {
    /**
     * One client serves every call of this instance, so OkHttp can reuse its connection pool and
     * threads across requests.
     */
    private val http = OkHttpClient()

    suspend fun login(email: String, password: String): LoginResponse {
        val body = JsonObject(mapOf("email" to stringJson(email), "password" to stringJson(password)))
        val o = call("POST", "/api/auth/login", body).asObject()
        // The tokens are saved only after the whole response has been parsed, so a failed or
        // rejected login leaves the earlier tokens in place.
        return LoginResponse(o.string("access_token"), o.string("refresh_token"), o.string("user_id"), o.string("email"))
            .also(tokenStore::save)
    }

    /**
     * The elements are mapped in the server's order, and that order is the one the host list
     * shows.
     */
    suspend fun hosts(): List<Host> = call("GET", "/api/hosts").asArray().map {
        val o = it.asObject()
        Host(
            o.string("id"), o.string("name"), o.string("os"), o.string("hostname"), o.string("arch"),
            o.boolean("online"), o.string("last_seen_at"), o.string("created_at"), o.nullableString("gateway_url"),
        )
    }

    suspend fun sessions(hostId: String): List<RemoteSession> =
        call("GET", "/api/hosts/$hostId/sessions").asArray().map { it.asObject().toSession() }

    suspend fun createSession(hostId: String, cols: Int, rows: Int): RemoteSession {
        val body = JsonObject(mapOf("cols" to JsonPrimitive(cols), "rows" to JsonPrimitive(rows)))
        return call("POST", "/api/hosts/$hostId/sessions", body).asObject().toSession()
    }

    /**
     * `sessions` and `createSession` both use this, so the listing and the creation answer are
     * read as the same shape.
     */
    private fun JsonObject.toSession() = RemoteSession(
        string("id"), string("host_id"), nullableString("shell"), int("cols"), int("rows"),
        int("subscribers"), nullableString("gateway_url"), string("created_at"),
    )

    /** Sends the call with the stored access token; a non-2xx answer throws [ApiException]. */
    private suspend fun call(method: String, path: String, body: JsonObject? = null): JsonElement =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(settings.serverUrl.trimEnd('/') + path)
                .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            // The header is left off while no token is stored, as before the first sign-in.
            tokenStore.accessToken?.let { request.header("Authorization", "Bearer $it") }
            // `execute` blocks, which is why the call runs inside `withContext(Dispatchers.IO)`;
            // `use` closes the response on every path.
            http.newCall(request.build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // A body that is not JSON, or that has no "error" field, falls back to ""
                    // rather than hiding the status code.
                    val error = runCatching { Json.parseToJsonElement(text).asObject().string("error") }.getOrDefault("")
                    // For example, a 502 with an HTML body throws with the message "HTTP 502".
                    throw ApiException(response.code, error.ifBlank { "HTTP ${response.code}" })
                }
                Json.parseToJsonElement(text)
            }
        }
}
