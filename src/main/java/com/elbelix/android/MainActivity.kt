/*
 * Builds the settings store, the secure token store and an API client on each activity creation,
 * then hands the API and settings to the Compose root inside the app theme.
 */
package com.elbelix.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.elbelix.android.data.SecureTokenStore
import com.elbelix.android.data.SettingsStore
import com.elbelix.android.data.ElbelixApi
import com.elbelix.android.ui.ElbelixApp
import com.elbelix.android.ui.theme.ElbelixTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val settingsStore = SettingsStore(applicationContext)
        val tokenStore = SecureTokenStore(applicationContext)
        // The API client takes both stores, so they must exist first.
        val api = ElbelixApi(settingsStore, tokenStore)

        setContent {
            ElbelixTheme {
                ElbelixApp(api, settingsStore)
            }
        }
    }
}
