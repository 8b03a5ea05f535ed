/*
 * Immutable value holding the gateway URL, token, host and session IDs, and a column-by-row size.
 */
package com.elbelix.android.data

data class GatewayConnectOptions(
    val gatewayUrl: String,
    val token: String,
    val hostId: String,
    val sessionId: String,
    val cols: Int,
    val rows: Int,
)
