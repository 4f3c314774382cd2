/*
 * The callbacks an adapter makes to the SDK. Every callback takes an optional extraInfo bundle
 * that adapters may leave out.
 */
package io.cloudx.sdk.adapter

import android.os.Bundle
import android.view.View
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXReward

/**
 * This is the base of every per-format listener, so each format reports failures through the same
 * onAdError.
 */
interface CloudXAdapterErrorListener {
    fun onAdError(error: CloudXError, extraInfo: Bundle? = null)
}

/**
 * Displayed and impression are separate callbacks, so an adapter reports each of them on its own.
 */
interface CloudXInterstitialAdapterListener : CloudXAdapterErrorListener {
    fun onAdLoaded(extraInfo: Bundle? = null)
    fun onAdDisplayed(extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdHidden(extraInfo: Bundle? = null)
}

/**
 * Adds the reward grant to the interstitial callbacks; the reward comes back as a CloudXReward
 * object.
 */
interface CloudXRewardedAdapterListener : CloudXInterstitialAdapterListener {
    fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle? = null)
}

interface CloudXAdViewAdapterListener : CloudXAdapterErrorListener {
    /**
     * A banner load hands over the network's rendered view itself.
     */
    fun onAdLoaded(view: View, extraInfo: Bundle? = null)
    fun onAdDisplayed(extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdHidden(extraInfo: Bundle? = null)
}

interface CloudXNativeAdAdapterListener : CloudXAdapterErrorListener {
    /**
     * A native load hands over the assets as a CloudXNativeAd rather than as a view.
     */
    fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdClosed(extraInfo: Bundle? = null)
    fun onAdExpired(extraInfo: Bundle? = null)
}

interface CloudXAdapterInitListener {
    fun onInitialized()
    fun onInitializationFailed(error: CloudXError)
}

/**
 * The provider answers in one of two ways: a string map of extras, or a failure carrying an error.
 */
interface CloudXAdapterBidExtrasListener {
    fun onExtrasProvided(extras: Map<String, String>)
    fun onExtrasProvisionFailed(error: CloudXError)
}
