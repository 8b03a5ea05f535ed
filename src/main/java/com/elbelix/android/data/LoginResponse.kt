/*
 * Carries the access and refresh tokens plus the user id and email from a login.
 */
package com.elbelix.android.data

data class LoginResponse(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val email: String,
)
