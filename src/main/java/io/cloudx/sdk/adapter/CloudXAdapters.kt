/*
 * The adapter contract: the base classes a network adapter extends for each ad format. The SDK
 * creates an adapter through a factory, calls load, then (fullscreen) show, and destroy when done;
 * the adapter reports back through the listener it was created with.
 */
package io.cloudx.sdk.adapter

import android.app.Activity

/** Passed to every load call; carries nothing yet. */
class CloudXAdapterLoadParams

/** Passed to a fullscreen show: the activity to show over. */
class CloudXAdapterShowParams(val activity: Activity)

abstract class CloudXAdViewAdapter {
    abstract fun load(params: CloudXAdapterLoadParams)
    abstract fun destroy()
}

abstract class CloudXInterstitialAdapter {
    abstract fun load(params: CloudXAdapterLoadParams)
    abstract fun show(params: CloudXAdapterShowParams)
    abstract fun isAdReady(): Boolean
    abstract fun destroy()
}

abstract class CloudXRewardedAdapter {
    abstract fun load(params: CloudXAdapterLoadParams)
    abstract fun show(params: CloudXAdapterShowParams)
    abstract fun isAdReady(): Boolean
    abstract fun destroy()
}

abstract class CloudXNativeAdAdapter {
    abstract fun load(params: CloudXAdapterLoadParams)
    abstract fun destroy()
}

abstract class CloudXAdViewAdapterFactory {
    abstract fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter
}

abstract class CloudXInterstitialAdapterFactory {
    abstract fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter
}

abstract class CloudXRewardedAdapterFactory {
    abstract fun create(rewardedAdapterParams: CloudXRewardedAdapterParams): CloudXRewardedAdapter
}

abstract class CloudXNativeAdAdapterFactory {
    abstract fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter
}

/** A banner's size in dp; [standard] is 320x50 and [MREC] 300x250. */
data class CloudXAdViewSize(val w: Int, val h: Int) {
    companion object {
        @JvmField val standard = CloudXAdViewSize(320, 50)
        @JvmField val MREC = CloudXAdViewSize(300, 250)
    }
}
