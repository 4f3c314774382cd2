// Stand-in for the audience network's rewarded interstitial listener
// (com.facebook.ads.RewardedInterstitialAdExtendedListener).
package com.facebook.ads;

public interface RewardedInterstitialAdExtendedListener extends AdListener {
    void onRewardedInterstitialCompleted();

    void onRewardedInterstitialClosed();

    void onRewardedInterstitialActivityDestroyed();
}
