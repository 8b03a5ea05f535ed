package com.elbelix.android.data

import android.content.Context

/** The tokens from sign-in, in a private file that the backup rules leave out. */
class SecureTokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("tokens", Context.MODE_PRIVATE)

    val accessToken: String? get() = prefs.getString("access_token", null)

    fun save(login: LoginResponse) {
        prefs.edit().putString("access_token", login.accessToken)
            .putString("refresh_token", login.refreshToken).apply()
    }

    fun clear() = prefs.edit().clear().apply()
}
