/*
 * Builds the headers and the JSON init body for Nefta requests from app, device, screen,
 * connection, user-agent and advertising-ID providers. Each suspend builder reads its providers
 * again on every call, so values are never cached between requests. The caller passes the same
 * nuid to both builders, plus a session id for the body.
 */
package io.cloudx.sdk.internal.nefta

import android.content.Context

import io.cloudx.sdk.internal.SDK_VERSION
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.connectioninfo.toOrtbConnectionType
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.deviceinfo.toOrtbDeviceType
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.screen.ScreenInfoProvider
import io.cloudx.sdk.internal.util.toInt

import java.util.Date
import java.util.TimeZone

import org.json.JSONObject

/**
 * The context is used only to fetch default provider instances. A null or blank country is left
 * out of user_geo.
 */
internal class CXNeftaRequestProvider(
    context: Context,
    private val country: String? = null,
    private val sdkVersion: String = SDK_VERSION,
    private val appInfoProvider: AppInfoProvider = AppInfoProvider.instance(context),
    private val deviceInfoProvider: DeviceInfoProvider = DeviceInfoProvider.instance(context),
    private val screenInfoProvider: ScreenInfoProvider = ScreenInfoProvider.instance(context),
    private val connectionInfoProvider: ConnectionInfoProvider = ConnectionInfoProvider.instance(context),
    private val userAgentProvider: UserAgentProvider = UserAgentProvider.instance(context),
    private val advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context)
) {

    /**
     * The SDK version, bundle and app version here match the fields sent in the init body.
     */
    suspend fun buildHeaders(nuid: String): Map<String, String> {
        val appInfo = appInfoProvider.getAppInfo()

        return mapOf(
            "nefta-sdk-version" to sdkVersion,
            "nefta-sdk-platform" to "android",
            "nefta-sdk-bundle" to appInfo.packageName,
            "nefta-sdk-app-version" to appInfo.appVersion,
            "nefta-sdk-nuid" to nuid
        )
    }

    suspend fun buildInitRequest(nuid: String, sessionId: Int): JSONObject {
        val appInfo = appInfoProvider.getAppInfo()
        val deviceInfo = deviceInfoProvider.deviceInfo
        val screenInfo = screenInfoProvider.getScreenInfo()
        val advertisingIdData = advertisingIdProvider.getAdvertisingId()
        // The single limit-ad-tracking flag feeds both dnt and lmt below, so the two fields always
        // agree.
        val lmtFlag = advertisingIdData.isLimitAdTrackingEnabled.toInt()

        return JSONObject().apply {
            put("nuid", nuid)
            put("session_id", sessionId)

            put("app_bundle", appInfo.packageName)
            put("app_platform", "android")
            put("app_version", appInfo.appVersion)

            put("sdk_version", sdkVersion)

            val deviceObj = JSONObject().apply {
                put("dnt", lmtFlag) // "Do Not Track"
                put("lmt", lmtFlag) // "Limit Ad Tracking"
                put("ua", userAgentProvider.userAgent)

                put("devicetype", deviceInfo.toOrtbDeviceType())
                put("make", deviceInfo.manufacturer)
                put("model", deviceInfo.model)
                put("os", deviceInfo.os)
                put("osv", deviceInfo.osVersion)
                put("hwv", deviceInfo.hwVersion)

                put("h", screenInfo.heightPx)
                put("w", screenInfo.widthPx)
                put("ppi", screenInfo.densityDpi)
                put("pxratio", screenInfo.density)

                put("langb", deviceInfo.language)
                put("carrier", deviceInfo.mobileCarrier)
                // An empty mccmnc leaves the key out rather than sending an empty string.
                if (deviceInfo.mccmnc.isNotEmpty()) {
                    put("mccmnc", deviceInfo.mccmnc)
                }
                // When getConnectionInfo returns null, the safe call passes a null type to
                // toOrtbConnectionType.
                put("connectiontype", connectionInfoProvider.getConnectionInfo()?.type.toOrtbConnectionType())

                put("ifa", advertisingIdData.advertisingId)
            }
            put("device", deviceObj)

            val userGeoObj = JSONObject().apply {
                if (!country.isNullOrBlank()) {
                    put("country", country)
                }
                // getOffset at the current instant includes any daylight-saving shift then in
                // effect. For example, UTC+5:30 gives 19,800,000 ms.
                val offset = TimeZone.getDefault().getOffset(Date().time)
                // Dividing by 60,000 turns milliseconds into whole minutes, so 19,800,000 ms
                // becomes 330.
                put("utcoffset", offset / (60 * 1000))
            }
            put("user_geo", userGeoObj)
        }
    }
}
