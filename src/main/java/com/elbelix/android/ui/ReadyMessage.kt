/*
 * Writes Ready into the given message state, so any reader of it recomposes.
 */
package com.elbelix.android.ui

import androidx.compose.runtime.MutableState

fun showReadyMessage(message: MutableState<String>) {
    message.value = "Ready"
}
