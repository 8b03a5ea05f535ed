/*
 * Describes a session on a host with its shell, column and row size, subscriber count and optional
 * gateway URL.
 */
package com.elbelix.android.data

data class RemoteSession(
    val id: String,
    val hostId: String,
    val shell: String?,
    val cols: Int,
    val rows: Int,
    val subscribers: Int,
    val gatewayUrl: String?,
    val createdAt: String,
)
