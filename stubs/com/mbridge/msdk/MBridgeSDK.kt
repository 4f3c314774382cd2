// Stand-in for the Mintegral SDK (com.mbridge.msdk), written from the calls of the CloudX Mintegral
// adapter: init succeeds for an app ID and key; ads load from a bid token (posted on the main looper)
// and fail for an empty one or before init; a show reports display, click, completion and close in
// the order the listeners expect.
package com.mbridge.msdk

import android.content.Context
import com.mbridge.msdk.out.SDKInitStatusListener

class MBridgeSDK internal constructor() {
    @Volatile var appId: String? = null
        private set
    @Volatile var consent: Boolean? = null
        private set

    val isInitialized: Boolean get() = appId != null

    fun getMBConfigurationMap(appId: String, appKey: String): Map<String, String> = mapOf("appId" to appId, "appKey" to appKey)

    fun init(config: Map<String, String>, context: Context, listener: SDKInitStatusListener) {
        val id = config["appId"]
        if (id.isNullOrEmpty() || config["appKey"].isNullOrEmpty()) return listener.onInitFail("EXCEPTION_APP_ID_EMPTY")
        appId = id
        listener.onInitSuccess()
    }

    fun setConsentStatus(context: Context, granted: Boolean) { consent = granted }
    fun setDoNotTrackStatus(value: Boolean) {}
}
