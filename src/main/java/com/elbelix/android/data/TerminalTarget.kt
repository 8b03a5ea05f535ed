/*
 * Immutable value bundling host identity, session id and gateway URL; equality compares all four
 * fields.
 */
package com.elbelix.android.data

data class TerminalTarget(
    val hostId: String,
    val hostName: String,
    val sessionId: String,
    val gatewayUrl: String,
)
