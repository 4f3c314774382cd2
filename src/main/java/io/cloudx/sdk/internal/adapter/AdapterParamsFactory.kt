/*
 * Builds the parameter holders the SDK passes to adapters. Bid extras arrive as the bid's JSON
 * object and reach the adapter as a Bundle; each holder gets a logger tagged for that adapter.
 */
package io.cloudx.sdk.internal.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.*
import io.cloudx.sdk.internal.ScopedLogger
import io.cloudx.sdk.internal.util.toBundle
import org.json.JSONObject

/**
 * Each create method builds one fresh holder per call and keeps no state between calls. The
 * ad-format builders (ad view, interstitial, rewarded, native) convert the bid's optional JSON
 * extras through the private extras helper and log with the ad unit id. The init, bid-extras and
 * privacy builders take no JSON and log with the tag alone.
 */
internal object AdapterParamsFactory {

    /**
     * A null JSON object gives an empty Bundle, so an adapter always receives a Bundle even when
     * the bid carried no extras.
     */
    private fun JSONObject?.extras(): Bundle = this?.toBundle() ?: Bundle()

    /**
     * The load params carry no data, so every load gets a new empty instance.
     */
    fun createLoadParams() = CloudXAdapterLoadParams()

    fun createShowParams(activity: Activity) = CloudXAdapterShowParams(activity)

    /**
     * Server extras arrive here already as a Bundle and are passed through unconverted, unlike the
     * per-ad JSON extras below.
     */
    fun createInitParams(
        context: Context, serverExtras: Bundle, testMode: Boolean, listener: CloudXAdapterInitListener, logTag: String,
    ) = CloudXAdapterInitParams(context, serverExtras, testMode, listener, ScopedLogger(logTag))

    fun createBidExtrasParams(
        context: Context, adFormat: CloudXAdFormat, listener: CloudXAdapterBidExtrasListener, logTag: String,
    ) = CloudXAdapterBidExtrasParams(context, adFormat, listener, ScopedLogger(logTag))

    fun createPrivacyParams(context: Context, settings: CloudXAdapterPrivacySettings, logTag: String) =
        CloudXAdapterPrivacyParams(context, settings, ScopedLogger(logTag))

    /**
     * Only adapterExtras is converted; localExtras reaches the adapter as the same map. The logger
     * takes both logTag and adUnitId, so its entries name the ad unit.
     */
    fun createAdViewParams(
        context: Context,
        adUnitId: String,
        adm: String,
        adapterExtras: JSONObject?,
        localExtras: Map<String, Any?>,
        adViewSize: CloudXAdViewSize,
        adapterListener: CloudXAdViewAdapterListener,
        logTag: String,
    ) = CloudXAdViewAdapterParams(
        context, adUnitId, adm, adapterExtras.extras(), localExtras, adViewSize, adapterListener,
        ScopedLogger(logTag, adUnitId)
    )

    fun createInterstitialParams(
        context: Context,
        adUnitId: String,
        adm: String,
        adapterExtras: JSONObject?,
        localExtras: Map<String, Any?>,
        listener: CloudXInterstitialAdapterListener,
        logTag: String,
    ) = CloudXInterstitialAdapterParams(
        context, adUnitId, adm, adapterExtras.extras(), localExtras, listener, ScopedLogger(logTag, adUnitId)
    )

    /**
     * The same as the interstitial builder, plus the reward the adapter receives for the rewarded
     * ad.
     */
    fun createRewardedParams(
        context: Context,
        adUnitId: String,
        adm: String,
        adapterExtras: JSONObject?,
        localExtras: Map<String, Any?>,
        reward: CloudXReward,
        adapterListener: CloudXRewardedAdapterListener,
        logTag: String,
    ) = CloudXRewardedAdapterParams(
        context, adUnitId, adm, adapterExtras.extras(), localExtras, reward, adapterListener,
        ScopedLogger(logTag, adUnitId)
    )

    /**
     * adMarkup fills the slot that adm fills in the other ad-format builders.
     */
    fun createNativeParams(
        context: Context,
        adUnitId: String,
        adMarkup: String,
        adapterExtras: JSONObject?,
        localExtras: Map<String, Any?>,
        adListener: CloudXNativeAdAdapterListener,
        logTag: String,
    ) = CloudXNativeAdAdapterParams(
        context, adUnitId, adMarkup, adapterExtras.extras(), localExtras, adListener, ScopedLogger(logTag, adUnitId)
    )
}
