/*
 * The Unity Ads banner/MREC, interstitial and rewarded adapter factories the CloudX SDK loads by
 * name; each create call makes a fresh adapter from the params and the CloudX SDK version.
 */
package io.cloudx.adapter.unityads

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

@Keep
object AdViewFactory : CloudXAdViewAdapterFactory() {
    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter = with(params) {
        UnityAdsAdViewAdapter(serverExtras, adm, adViewSize, listener, logger, CloudXSdkVersion)
    }
}

@Keep
object InterstitialFactory : CloudXInterstitialAdapterFactory() {
    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter = with(params) {
        UnityAdsInterstitialAdapter(serverExtras, adm, listener, logger, CloudXSdkVersion)
    }
}

@Keep
object RewardedFactory : CloudXRewardedAdapterFactory() {
    override fun create(rewardedAdapterParams: CloudXRewardedAdapterParams): CloudXRewardedAdapter =
        with(rewardedAdapterParams) { UnityAdsRewardedAdapter(serverExtras, adm, reward, listener, logger, CloudXSdkVersion) }
}
