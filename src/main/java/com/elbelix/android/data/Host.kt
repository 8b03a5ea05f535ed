/*
 * Holds one host's identity, platform details, online flag, timestamps and optional gateway URL.
 */
package com.elbelix.android.data

data class Host(
    val id: String,
    val name: String,
    val os: String,
    val hostname: String,
    val arch: String,
    val online: Boolean,
    val lastSeenAt: String,
    val createdAt: String,
    val gatewayUrl: String?,
)
