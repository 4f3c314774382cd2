/*
 * Declares the callbacks the SDK makes to the publisher: one listener per ad kind, plus listeners
 * for init, revenue and the arbiter outcome. The rewarded listener extends the interstitial one,
 * so a rewarded listener also receives every fullscreen callback.
 */
package io.cloudx.sdk

interface CloudXInitializationListener {
    fun onInitialized()
    fun onInitializationFailed(error: CloudXError)
}

interface CloudXAdRevenueListener {
    fun onAdRevenuePaid(ad: CloudXAd)
}

interface CloudXInterstitialListener {
    fun onAdLoaded(ad: CloudXAd)
    /**
     * A load failure names the ad unit id rather than an ad, since no ad exists yet.
     */
    fun onAdLoadFailed(adUnitId: String, error: CloudXError)
    fun onAdDisplayed(ad: CloudXAd)
    fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError)
    fun onAdHidden(ad: CloudXAd)
    fun onAdClicked(ad: CloudXAd)
}

interface CloudXRewardedListener : CloudXInterstitialListener {
    fun onUserRewarded(ad: CloudXAd, reward: CloudXReward)
}

interface CloudXAdViewListener {
    fun onAdLoaded(ad: CloudXAd)
    fun onAdLoadFailed(adUnitId: String, error: CloudXError)
    fun onAdClicked(ad: CloudXAd)
    fun onAdExpanded(ad: CloudXAd)
    fun onAdCollapsed(ad: CloudXAd)
}

interface CloudXNativeAdListener {
    fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd)
    fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError)
    fun onNativeAdClicked(ad: CloudXAd)
    fun onNativeAdClosed(ad: CloudXAd)
    fun onNativeAdExpired(ad: CloudXAd)
}

interface CloudXArbiterListener {
    fun onCompleted(result: CloudXArbiterResult)
}
