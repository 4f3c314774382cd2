/*
 * Wraps a generic fullscreen ad manager set up for the interstitial format and passes every public
 * call straight to it. The only interstitial-specific logic is the lambda that turns adapter
 * wrapper events into fullscreen events. Listener calls, loading, showing and revenue reporting
 * all happen inside the shared manager.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

/**
 * Presentation layer of an interstitial ad unit: a FullscreenAdManager for the INTERSTITIAL format.
 */
internal class InterstitialManager(
    adUnitId: String,
    loader: AdLoader<InterstitialAdapterWrapper>,
) {
    /**
     * The mapping lambda runs with the adapter event as its receiver. The four listed events map
     * one-to-one, and any other wrapper event maps to null.
     */
    private val fullscreenAdManager = FullscreenAdManager<InterstitialAdapterWrapper, InterstitialAdapterWrapperEvent>(
        tag = "InterstitialManager",
        adUnitId = adUnitId,
        adFormat = CloudXAdFormat.INTERSTITIAL,
        adLoader = loader,
        mapAdapterEvent = {
            when (this) {
                InterstitialAdapterWrapperEvent.Show -> FullscreenAdEvent.Show
                InterstitialAdapterWrapperEvent.Hide -> FullscreenAdEvent.Hide
                InterstitialAdapterWrapperEvent.Click -> FullscreenAdEvent.Click
                InterstitialAdapterWrapperEvent.Impression -> FullscreenAdEvent.Impression
                else -> null
            }
        },
    )

    /**
     * Computed on every read and never cached, so it always reflects the shared manager's current
     * state.
     */
    val isAdReady: Boolean get() = fullscreenAdManager.isAdReady()

    fun setListener(listener: CloudXInterstitialListener?) = fullscreenAdManager.setListener(listener)

    fun setRevenueListener(listener: CloudXAdRevenueListener?) = fullscreenAdManager.setRevenueListener(listener)

    fun load() = fullscreenAdManager.load()

    fun show(activity: Activity, placement: String?, customData: String?) =
        fullscreenAdManager.show(activity, placement, customData)

    fun destroy() = fullscreenAdManager.destroy()
}
