/*
 * Turns the sdk block into a JSONObject, one key per property in the order they are declared.
 * Every required value is always written. appBuild, store, pluginVersion and carrier are added
 * only when they are non-null, so the receiver has to accept those four keys being missing.
 */
package io.cloudx.sdk.internal.wire.v2

import org.json.JSONObject

/** The `sdk` block of every request: app, SDK and device facts, keyed by the field names. */
internal data class SDKBlock(
    val bundle: String,
    val appVersion: String,
    val appBuild: String?,
    val store: String?,
    val sdkVersion: String,
    val pluginVersion: String?,
    val os: String,
    val osVersion: String,
    val make: String,
    val model: String,
    val deviceType: String,
    val language: String,
    val ua: String,
    val widthPx: Int,
    val heightPx: Int,
    val densityDpi: Int,
    val density: Float,
    val connectionType: Int,
    val carrier: String?,
    val isEmulator: Boolean,
    val apiLevel: Int,
    val timezoneOffsetMinutes: Int,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("bundle", bundle)
        put("appVersion", appVersion)
        appBuild?.let { put("appBuild", it) }
        store?.let { put("store", it) }
        put("sdkVersion", sdkVersion)
        pluginVersion?.let { put("pluginVersion", it) }
        put("os", os)
        put("osVersion", osVersion)
        put("make", make)
        put("model", model)
        put("deviceType", deviceType)
        put("language", language)
        put("ua", ua)
        put("widthPx", widthPx)
        put("heightPx", heightPx)
        put("densityDpi", densityDpi)
        // density is widened to a Double and written as a JSON number. For example, 2.625f goes
        // out as 2.625, while 1.1f goes out as 1.100000023841858 because a Float cannot hold 1.1
        // exactly.
        put("density", density.toDouble())
        put("connectionType", connectionType)
        carrier?.let { put("carrier", it) }
        put("isEmulator", isEmulator)
        put("apiLevel", apiLevel)
        put("timezoneOffsetMinutes", timezoneOffsetMinutes)
    }
}
