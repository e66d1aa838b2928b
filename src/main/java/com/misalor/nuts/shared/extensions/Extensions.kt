package com.misalor.nuts.shared.extensions

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The text of the value found by following the keys through nested objects ("Info", "modelType"),
 * or null when a level is missing, not an object, or the value is not a primitive or is null.
 */
fun JsonObject?.getString(vararg keys: String): String? {
    var obj = this
    // Every key but the last goes one level down. For getString("Info", "modelType"), this reads
    // this["Info"]["modelType"].
    keys.dropLast(1).forEach { obj = obj?.get(it) as? JsonObject }
    // A JSON null gives null here. Called with no keys at all, last() throws.
    return (obj?.get(keys.last()) as? JsonPrimitive)?.contentOrNull
}

/** The value of key as an Int, or null when it is missing or not a number. */
fun JsonObject?.getInt(key: String): Int? = (this?.get(key) as? JsonPrimitive)?.intOrNull

/** Sets key to the text value in this object itself. */
@Suppress("UNCHECKED_CAST")
fun JsonObject.addProperty(key: String, value: String) {
    (content as MutableMap<String, JsonElement>)[key] = JsonPrimitive(value)
}

/** Drops the byte order marks that some servers put in front of their JSON. */
fun String.replaceBOM(): String = replace("\uFEFF", "")

/** Marks each language key (@KEY) as {{@KEY}}, the form the card shows translated. */
fun String.replaceLanguage(): String = replace(Regex("@[A-Za-z0-9_]+"), "{{$0}}")
