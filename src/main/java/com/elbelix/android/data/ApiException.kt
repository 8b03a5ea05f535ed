/*
 * Exception that carries a numeric status code alongside its message.
 */
package com.elbelix.android.data

class ApiException(val statusCode: Int, message: String) : Exception(message)
