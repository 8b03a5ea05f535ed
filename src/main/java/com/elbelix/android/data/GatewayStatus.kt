/*
 * Enumeration of four gateway connection states, from connecting through ended.
 */
package com.elbelix.android.data

enum class GatewayStatus { Connecting, Connected, Disconnected, Ended }
