/*
 * Models a load as idle, loading, ready with a value, or failed with a message.
 */
package com.elbelix.android.data

sealed class LoadState<out T> {
    data object Idle : LoadState<Nothing>()
    data object Loading : LoadState<Nothing>()
    data class Ready<T>(val value: T) : LoadState<T>()
    data class Failed(val message: String) : LoadState<Nothing>()
}
