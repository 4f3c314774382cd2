/*
 * Delegates each rewarded-ad operation to a FullscreenAdManager set up for the REWARDED format and
 * this ad unit. Listener assignments are kept here and forwarded to that manager. Adapter events
 * pass through mapAdapterEvent, which turns show, hide, click and impression into fullscreen
 * events, sends rewards straight to the current listener, and maps everything else to null.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

/**
 * Internal class. Presentation layer of rewarded ad
 */
internal class RewardedManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<RewardedAdapterWrapper>
) : CloudXRewardedAd {
    /**
     * The initial null skips the custom setter, so construction never touches fullscreenAdManager
     * before it is declared below.
     */
    override var listener: CloudXRewardedListener? = null
        set(value) {
            field = value

            fullscreenAdManager.setListener(value)
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value

            fullscreenAdManager.setRevenueListener(value)
        }

    val fullscreenAdManager = FullscreenAdManager<RewardedAdapterWrapper, RewardedAdapterWrapperEvent>(
        tag = "RewardedManager",
        adUnitId = adUnitId,
        adFormat = CloudXAdFormat.REWARDED,
        adLoader = adLoader,
        mapAdapterEvent = { cloudXAd: CloudXAd ->
            when (this) {
                RewardedAdapterWrapperEvent.Show -> FullscreenAdEvent.Show
                RewardedAdapterWrapperEvent.Hide -> FullscreenAdEvent.Hide
                is RewardedAdapterWrapperEvent.Click -> FullscreenAdEvent.Click
                RewardedAdapterWrapperEvent.Impression -> FullscreenAdEvent.Impression
                is RewardedAdapterWrapperEvent.Reward -> {
                    // Rewards go straight to the listener and produce no fullscreen event.
                    listener?.onUserRewarded(cloudXAd, reward)
                    null
                }

                else -> null
            }
        },
    )

    override fun load() = fullscreenAdManager.load()

    override fun show(activity: Activity, placement: String?, customData: String?) =
        fullscreenAdManager.show(activity, placement, customData)

    override fun destroy() = fullscreenAdManager.destroy()

    override fun isAdReady(): Boolean = fullscreenAdManager.isAdReady()
    override fun setExtraParameter(key: String, value: Any?) = fullscreenAdManager.setExtraParameter(key, value)

}
