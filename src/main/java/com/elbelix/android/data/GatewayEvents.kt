/*
 * Callback set for readiness, resumption, possibly null output bytes, size changes, closure with
 * an optional exit code, and errors.
 */
package com.elbelix.android.data

interface GatewayEvents {
    fun onReady()
    fun onResumed()
    fun onOutput(data: ByteArray?)
    fun onEffectiveSize(cols: Int, rows: Int)
    fun onClosed(exitCode: Int?)
    fun onError(messageText: String)
}
