/*
 * Lets a Compose effect disconnect the gateway socket whenever that effect is disposed.
 */
package com.elbelix.android.ui

import androidx.compose.runtime.DisposableEffectResult

import com.elbelix.android.data.GatewayWebSocket

class GatewayDisposable(
    private val gateway: GatewayWebSocket
) : DisposableEffectResult {
    override fun dispose() {
        gateway.disconnect()
    }
}
