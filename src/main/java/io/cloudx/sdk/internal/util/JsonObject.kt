/*
 * Converts org.json trees into Android Bundles recursively. toBundle walks each key, stores
 * primitives under their own type, stores nested objects as child Bundles, and hands arrays to
 * putJsonArray, which calls back into toBundle for object elements. Values of any other type,
 * including JSONObject.NULL, are logged and left out of the Bundle.
 */
package io.cloudx.sdk.internal.util

import android.os.Bundle

import io.cloudx.sdk.internal.CXLogger

import org.json.JSONArray
import org.json.JSONObject

/**
 * Recursively converts a [JSONObject] (including nested [JSONObject] and [JSONArray] values)
 * into an Android [Bundle].
 */
internal fun JSONObject.toBundle(): Bundle {
    val bundle = Bundle()
    for (key in keys()) {
        // Only these exact Kotlin types are matched; any other value class reaches the else branch
        // and is dropped.
        when (val value = opt(key)) {
            is String -> bundle.putString(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)  // Use putDouble to avoid float precision loss
            is JSONObject -> bundle.putBundle(key, value.toBundle())
            is JSONArray -> bundle.putJsonArray(key, value)
            else -> {
                CXLogger.w("JSONObject.toBundle", "Unsupported type for key '$key': ${value?.javaClass?.name}")
            }
        }
    }
    return bundle
}

/**
 * Converts a [JSONArray] into an appropriate [Bundle] extra based on element type:
 * - [JSONObject] elements → [Bundle.putParcelableArrayList] of nested [Bundle]s
 * - all other elements → [Bundle.putStringArray]
 *
 * Mixed-type arrays (some [JSONObject], some other) are not supported: elements that
 * do not match the detected type are skipped and a warning is logged.
 */
private fun Bundle.putJsonArray(key: String, array: JSONArray) {
    // An empty array has no element to decide the type from, so it is stored as an empty String
    // array.
    if (array.length() == 0) {
        this.putStringArray(key, emptyArray())
        return
    }
    // The first element alone picks the representation. For example, [{..}, 5] becomes a
    // one-Bundle list with entry 1 skipped, while [5, {..}] becomes a String array in which the
    // object appears as its JSON text via optString.
    if (array.opt(0) is JSONObject) {
        val list = ArrayList<Bundle>(array.length())
        for (i in 0 until array.length()) {
            val element = array.opt(i)
            if (element !is JSONObject) {
                CXLogger.w(
                    "JSONObject.toBundle",
                    "Skipping mixed-type array at key '$key' (entry $i is " +
                        "${element?.javaClass?.name}, expected JSONObject)"
                )
                continue
            }
            list.add(element.toBundle())
        }
        this.putParcelableArrayList(key, list)
    } else {
        this.putStringArray(key, Array(array.length()) { i -> array.optString(i) })
    }
}
