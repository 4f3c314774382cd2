/*
 * Exposes the Android ad SDK to the Unity engine as static methods, each handing its arguments
 * unchanged to JniBridge. Methods that need an Activity read Unity's current Activity at the
 * moment of the call and pass it on, possibly null. JniBridge then reports a missing Activity
 * through the given listener instead of failing the call. Almost every method returns at once,
 * with results arriving later through listeners. The exceptions are the readiness, initialization
 * and version queries, which answer synchronously. @Keep keeps the object from being removed or
 * renamed by code shrinking, and @JvmStatic makes each method a real static method that JNI can
 * call by name.
 */
package io.cloudx.sdk.jni_bridge

import androidx.annotation.Keep

import com.unity3d.player.UnityPlayer

import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXRewardedListener

/**
 * Unity-specific JNI bridge for CloudX native integration.
 *
 * This object provides a bridge for Unity games to communicate with the native CloudX SDK.
 * Unity's C# wrapper calls these static methods via JNI. Calls that need an Activity use
 * Unity's current Activity.
 */
@Keep
object UnityBridge {

    /**
     * The Activity is read now; if Unity has none, initialization fails through the listener.
     */
    @JvmStatic
    fun initialize(
        appKey: String,
        pluginVersion: String?,
        listener: CloudXInitializationListener
    ) {
        JniBridge.initialize(activity, appKey, pluginVersion, listener)
    }

    @JvmStatic
    fun loadInterstitial(
        adUnitId: String,
        listener: CloudXInterstitialListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        JniBridge.loadInterstitial(activity, adUnitId, listener, revenueListener)
    }

    @JvmStatic
    fun showInterstitial(
        adUnitId: String,
        placement: String?,
        customData: String?
    ) {
        // Show needs the Activity: a null one makes the ad's own listener hear a display failure.
        JniBridge.showInterstitial(activity, adUnitId, placement, customData)
    }

    @JvmStatic
    fun isInterstitialReady(adUnitId: String): Boolean {
        // Synchronous: answered from the ad map on the engine's thread, and false for units never
        // loaded.
        return JniBridge.isInterstitialReady(adUnitId)
    }

    @JvmStatic
    fun setInterstitialExtraParameter(adUnitId: String, key: String, value: String?) {
        JniBridge.setInterstitialExtraParameter(adUnitId, key, value)
    }

    @JvmStatic
    fun destroyInterstitial(adUnitId: String) {
        // The ad leaves the map before this returns, so an immediate isInterstitialReady reads
        // false; the destroy itself runs later on main.
        JniBridge.destroyInterstitial(adUnitId)
    }

    @JvmStatic
    fun destroyAllInterstitials() {
        // Unlike destroyInterstitial, removal waits for the main thread, so ads stay readable as
        // ready until then.
        JniBridge.destroyAllInterstitials()
    }

    @JvmStatic
    fun loadRewarded(
        adUnitId: String,
        listener: CloudXRewardedListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        JniBridge.loadRewarded(activity, adUnitId, listener, revenueListener)
    }

    @JvmStatic
    fun showRewarded(
        adUnitId: String,
        placement: String?,
        customData: String?
    ) {
        // Same rules as showInterstitial: no ad reports to the latest rewarded load listener, and
        // no Activity reports to the ad's own listener.
        JniBridge.showRewarded(activity, adUnitId, placement, customData)
    }

    @JvmStatic
    fun isRewardedReady(adUnitId: String): Boolean {
        return JniBridge.isRewardedReady(adUnitId)
    }

    @JvmStatic
    fun setRewardedExtraParameter(adUnitId: String, key: String, value: String?) {
        JniBridge.setRewardedExtraParameter(adUnitId, key, value)
    }

    @JvmStatic
    fun destroyRewarded(adUnitId: String) {
        // The ad leaves the map at once; its destroy runs later on main.
        JniBridge.destroyRewarded(adUnitId)
    }

    @JvmStatic
    fun destroyAllRewarded() {
        JniBridge.destroyAllRewarded()
    }

    @JvmStatic
    fun createBanner(
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        // A second createBanner for the same unit destroys the earlier view; an unrecognized
        // position falls back to BottomCenter.
        JniBridge.createBanner(activity, adUnitId, position, listener, revenueListener)
    }

    @JvmStatic
    fun loadBanner(adUnitId: String) {
        // Needs a prior createBanner; without one this only logs a warning.
        JniBridge.loadBanner(adUnitId)
    }

    @JvmStatic
    fun showBanner(adUnitId: String) {
        JniBridge.showBanner(adUnitId)
    }

    @JvmStatic
    fun hideBanner(adUnitId: String) {
        JniBridge.hideBanner(adUnitId)
    }

    @JvmStatic
    fun setBannerPlacement(adUnitId: String, placement: String?) {
        JniBridge.setBannerPlacement(adUnitId, placement)
    }

    @JvmStatic
    fun setBannerExtraParameter(adUnitId: String, key: String, value: String?) {
        JniBridge.setBannerExtraParameter(adUnitId, key, value)
    }

    @JvmStatic
    fun setBannerCustomData(adUnitId: String, customData: String?) {
        JniBridge.setBannerCustomData(adUnitId, customData)
    }

    @JvmStatic
    fun startBannerAutoRefresh(adUnitId: String) {
        JniBridge.startBannerAutoRefresh(adUnitId)
    }

    @JvmStatic
    fun stopBannerAutoRefresh(adUnitId: String) {
        JniBridge.stopBannerAutoRefresh(adUnitId)
    }

    @JvmStatic
    fun destroyBanner(adUnitId: String) {
        // Removes and destroys on main; using the unit again needs a new createBanner.
        JniBridge.destroyBanner(adUnitId)
    }

    @JvmStatic
    fun createMrec(
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        // Same replacement and position rules as createBanner, kept in a separate map from
        // banners.
        JniBridge.createMrec(activity, adUnitId, position, listener, revenueListener)
    }

    @JvmStatic
    fun loadMrec(adUnitId: String) {
        JniBridge.loadMrec(adUnitId)
    }

    @JvmStatic
    fun showMrec(adUnitId: String) {
        JniBridge.showMrec(adUnitId)
    }

    @JvmStatic
    fun hideMrec(adUnitId: String) {
        JniBridge.hideMrec(adUnitId)
    }

    @JvmStatic
    fun setMrecPlacement(adUnitId: String, placement: String?) {
        JniBridge.setMrecPlacement(adUnitId, placement)
    }

    @JvmStatic
    fun setMrecExtraParameter(adUnitId: String, key: String, value: String?) {
        JniBridge.setMrecExtraParameter(adUnitId, key, value)
    }

    @JvmStatic
    fun setMrecCustomData(adUnitId: String, customData: String?) {
        JniBridge.setMrecCustomData(adUnitId, customData)
    }

    @JvmStatic
    fun startMrecAutoRefresh(adUnitId: String) {
        JniBridge.startMrecAutoRefresh(adUnitId)
    }

    @JvmStatic
    fun stopMrecAutoRefresh(adUnitId: String) {
        JniBridge.stopMrecAutoRefresh(adUnitId)
    }

    @JvmStatic
    fun destroyMrec(adUnitId: String) {
        JniBridge.destroyMrec(adUnitId)
    }

    @JvmStatic
    fun isInitialized(): Boolean {
        // True only once the SDK reports its initialized state.
        return JniBridge.isInitialized()
    }

    @JvmStatic
    fun setMinLogLevel(logLevelName: String) {
        // Unknown names are logged and the current level is kept.
        JniBridge.setMinLogLevel(logLevelName)
    }

    @JvmStatic
    fun setUserKeyValue(key: String, value: String) {
        JniBridge.setUserKeyValue(key, value)
    }

    @JvmStatic
    fun setAppKeyValue(key: String, value: String) {
        JniBridge.setAppKeyValue(key, value)
    }

    @JvmStatic
    fun clearAllKeyValues() {
        JniBridge.clearAllKeyValues()
    }

    @JvmStatic
    fun setHasUserConsentState(state: Int) {
        // 1 means consent, 0 refusal, any other number unknown.
        JniBridge.setHasUserConsentState(state)
    }

    @JvmStatic
    fun setDoNotSellState(state: Int) {
        // 1 means do not sell, 0 selling allowed, any other number unknown.
        JniBridge.setDoNotSellState(state)
    }

    @JvmStatic
    fun setHashedUserId(hashedUserId: String) {
        JniBridge.setHashedUserId(hashedUserId)
    }

    @JvmStatic
    fun getVersion(): String {
        return JniBridge.getVersion()
    }

    /**
     * Runs the CloudX arbiter over JSON-serialized bids.
     *
     * See [JniBridge.arbiter] for callback / threading semantics.
     */
    @JvmStatic
    fun arbiter(bidsJson: String, listener: CloudXArbiterListener) {
        // Malformed JSON runs the arbiter with no bids instead of throwing back into the engine.
        JniBridge.arbiter(bidsJson, listener)
    }

    /**
     * Read on every call, so each call uses whatever Activity Unity holds at that moment; it may
     * be null.
     */
    private val activity get() = UnityPlayer.currentActivity
}
