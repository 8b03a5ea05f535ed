/*
 * Wraps content in the default `MaterialTheme`.
 */
package com.elbelix.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun ElbelixTheme(content: @Composable () -> Unit) = MaterialTheme(content = content)
