/*
 * Turns the privacy block of the config request into a JSONObject. deviceId, installationId and
 * the two limit flags are always written. Each nullable field is added only when it is set, so a
 * null gdpr leaves the key out instead of sending false.
 */
package io.cloudx.sdk.internal.wire.v2

import org.json.JSONArray
import org.json.JSONObject

/** The `privacy` block of the config request: ids and consent signals; nulls are left out. */
internal data class PrivacyBlock(
    val deviceId: String,
    val appSetId: String?,
    val androidId: String?,
    val installationId: String,
    val limitedAdTracking: Boolean,
    val limitedDeviceId: Boolean,
    val gdpr: Boolean?,
    val gdprConsent: String?,
    val usPrivacy: String?,
    val gppString: String?,
    val gppSid: List<Int>?,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("deviceId", deviceId)
        appSetId?.let { put("appSetId", it) }
        androidId?.let { put("androidId", it) }
        put("installationId", installationId)
        put("limitedAdTracking", limitedAdTracking)
        put("limitedDeviceId", limitedDeviceId)
        gdpr?.let { put("gdpr", it) }
        gdprConsent?.let { put("gdprConsent", it) }
        usPrivacy?.let { put("usPrivacy", it) }
        gppString?.let { put("gppString", it) }
        // gppSid is sent as a JSON array of ints. An empty list is non-null, so it still writes an
        // empty array.
        gppSid?.let { put("gppSid", JSONArray(it)) }
    }
}
