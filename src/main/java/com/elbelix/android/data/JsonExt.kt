/*
 * Reads typed fields from kotlinx JSON objects, substituting an empty string, false, zero or null
 * when a key is absent.
 */
package com.elbelix.android.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A JSON null value still has content, so it comes back as the text "null" rather than as an empty
 * string.
 */
fun JsonObject.string(name: String): String = this[name]?.jsonPrimitive?.content ?: ""
/**
 * A blank value or JSON null is treated like a missing key and gives null.
 */
fun JsonObject.nullableString(name: String): String? = this[name]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
fun JsonObject.boolean(name: String): Boolean = this[name]?.jsonPrimitive?.booleanOrNull ?: false
/**
 * Text or a fractional number such as 2.5 also gives 0, the same as a missing key.
 */
fun JsonObject.int(name: String): Int = this[name]?.jsonPrimitive?.intOrNull ?: 0

/**
 * Throws when the element is not an object, or for asArray not an array.
 */
fun JsonElement.asObject(): JsonObject = this.jsonObject
fun JsonElement.asArray(): JsonArray = this.jsonArray

fun stringJson(value: String): JsonPrimitive = JsonPrimitive(value)
