/*
 * Writes Resumed into the given message state, replacing whatever text it held.
 */
package com.elbelix.android.ui

import androidx.compose.runtime.MutableState

fun showResumedMessage(message: MutableState<String>) {
    message.value = "Resumed"
}
