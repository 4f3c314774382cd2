/*
 * Declares the publisher handles for fullscreen and native ads. Each handle is loaded, then shown
 * or rendered, reports through its listener and revenue listener, and is released with destroy().
 * The interstitial exposes readiness as a property, while the rewarded ad exposes it as a method.
 */
package io.cloudx.sdk

import android.app.Activity

interface CloudXInterstitialAd : CloudXDestroyable {
    var listener: CloudXInterstitialListener?
    var revenueListener: CloudXAdRevenueListener?
    val isAdReady: Boolean
    fun load()
    fun show(activity: Activity, placement: String?, customData: String?)
    fun setExtraParameter(key: String, value: Any?)
}

interface CloudXRewardedAd : CloudXDestroyable {
    var listener: CloudXRewardedListener?
    var revenueListener: CloudXAdRevenueListener?
    fun isAdReady(): Boolean
    fun load()
    fun show(activity: Activity, placement: String?, customData: String?)
    fun setExtraParameter(key: String, value: Any?)
}

interface CloudXNativeAdLoader : CloudXDestroyable {
    var isStartVideoUnmuted: Boolean
    var isVideoFullScreenDisabled: Boolean
    var isVideoMediaControlsHidden: Boolean
    var nativeAdListener: CloudXNativeAdListener?
    var revenueListener: CloudXAdRevenueListener?
    fun loadAd()
    fun loadAd(adView: CloudXNativeAdView)
    fun render(adView: CloudXNativeAdView, ad: CloudXAd)
    /**
     * Releases one loaded ad, whereas destroy() from CloudXDestroyable releases the loader itself.
     */
    fun destroy(ad: CloudXAd)
    fun setPlacement(placement: String?)
    fun setCustomData(customData: String?)
    fun setExtraParameter(key: String, value: Any?)
    fun setLocalExtraParameter(key: String, value: Any?)
}
