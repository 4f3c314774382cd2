package io.cloudx.adapter.meta

import android.content.Context
import android.os.Bundle
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedInterstitialAd
import com.facebook.ads.RewardedInterstitialAdExtendedListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Adapts one Meta rewarded interstitial to the CloudX rewarded-adapter contract. Load creates and
 * bids the ad from adm, show displays it, and Meta callbacks are forwarded to the listener until
 * destroy drops it.
 */
internal class MetaRewardedAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger
) : CloudXRewardedAdapter() {
    /**
     * Null until load creates it, and null again after destroy. A load that fails the placement-ID
     * check returns before assigning, so any earlier ad stays here.
     */
    private var ad: RewardedInterstitialAd? = null
    /**
     * Both the closed and the activity-destroyed callbacks can end a show. compareAndSet lets only
     * the first of them report onAdHidden.
     */
    private val onAdHiddenCalled = AtomicBoolean(false)

    override fun destroy() {
        getMetaPlacementId(serverExtras).let { metaPlacementId ->
            logger.d("Destroying rewarded ad for Meta placement: $metaPlacementId")
            ad?.destroy()
            ad = null
            // After this, any Meta callback that still arrives is ignored through the safe calls
            // on listener.
            listener = null
        }
    }

    override fun isAdReady(): Boolean {
        // Ready only when Meta reports the ad as loaded and not invalidated, and the elvis gives
        // false when no ad exists. For example, a loaded ad that Meta has since invalidated
        // returns false.
        return ad?.run {
            isAdLoaded && !isAdInvalidated
        } ?: false
    }

    override fun load(params: CloudXAdapterLoadParams) {
        getMetaPlacementId(serverExtras).let { metaPlacementId ->
            if (metaPlacementId == null || metaPlacementId.isEmpty()) {
                // An empty ID is handled the same as null: an invalid-server-extras error is
                // reported and no ad is created.
                logger.e("Meta placement ID is null or empty")
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Meta placement ID is null or empty")
                )
                // Returning from the let lambda ends load here, so the flag reset and the ad
                // creation below are skipped.
                return@let
            }

            // Reset the flag at the start of each load attempt
            onAdHiddenCalled.set(false)

            logger.d("Loading rewarded ad for Meta placement: $metaPlacementId")

            // A new Meta ad object is built on every load, and the callbacks below capture
            // metaPlacementId for their log lines.
            ad = RewardedInterstitialAd(context, metaPlacementId)
            ad?.let { ad ->
                val loadAdConfig = ad.buildLoadAdConfig()
                val rewardedInterstitialAdExtendedListener =
                    object : RewardedInterstitialAdExtendedListener {
                        override fun onRewardedInterstitialActivityDestroyed() {
                            logger.d("Rewarded ad Activity destroyed for Meta placement: $metaPlacementId")
                            // Whichever end-of-show signal comes first sets the flag and reports
                            // hidden, and the later one finds it already true.
                            if (onAdHiddenCalled.compareAndSet(false, true)) {
                                listener?.onAdHidden()
                            }
                        }

                        // The reward passed in at construction is granted on completion,
                        // separately from any later close.
                        override fun onRewardedInterstitialCompleted() {
                            logger.d("Rewarded ad completed for Meta placement: $metaPlacementId")
                            // This is where user reward should be given
                            listener?.onUserRewarded(reward)
                        }

                        override fun onRewardedInterstitialClosed() {
                            logger.d("Rewarded ad closed for Meta placement: $metaPlacementId")
                            if (onAdHiddenCalled.compareAndSet(false, true)) {
                                listener?.onAdHidden()
                            }
                        }

                        override fun onAdLoaded(metaAd: Ad) {
                            logger.d("Rewarded ad loaded successfully for Meta placement: $metaPlacementId")
                            listener?.onAdLoaded()
                        }

                        override fun onAdClicked(metaAd: Ad) {
                            logger.d("Rewarded ad clicked for Meta placement: $metaPlacementId")
                            listener?.onAdClicked()
                        }

                        override fun onError(metaAd: Ad?, adError: AdError?) {
                            logger.e("Rewarded ad error for Meta placement $metaPlacementId with error: ${adError?.errorMessage} (${adError?.errorCode})")
                            // adError may be null and is passed to toCloudXError unchanged.
                            listener?.onAdError(adError.toCloudXError())
                        }

                        override fun onLoggingImpression(metaAd: Ad) {
                            logger.d("Rewarded ad impression logged for Meta placement: $metaPlacementId")
                            listener?.onAdImpression()
                        }
                    }
                // Attaches the listener and the bid markup adm to the load config. The load
                // outcome is then reported only through the callbacks above.
                val adConfigBuilder =
                    loadAdConfig.withAdListener(rewardedInterstitialAdExtendedListener)
                        .withBid(adm)
                ad.loadAd(adConfigBuilder.build())
            }
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        getMetaPlacementId(serverExtras).let { metaPlacementId ->
            logger.d("Attempting to show rewarded ad for Meta placement: $metaPlacementId")

            // Reads the field once into a local, so the checks and the show call below all use the
            // same instance.
            val ad = this.ad
            // There are three outcomes: no ad or not loaded gives a not-ready error, loaded but
            // invalidated gives an expired error, and otherwise the ad is shown.
            if (ad != null && ad.isAdLoaded) {
                if (ad.isAdInvalidated) {
                    logger.w("Rewarded ad invalidated for Meta placement: $metaPlacementId")
                    listener?.onAdError(CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("Rewarded ad is invalidated"))
                    // Returning from the let lambda skips show, so an invalidated ad is never
                    // displayed.
                    return@let
                }

                logger.d("Showing rewarded ad for Meta placement: $metaPlacementId")
                ad.show()
                // onAdDisplayed is sent right after show is called, not from a Meta callback.
                listener?.onAdDisplayed()
            } else {
                logger.w("Rewarded ad not ready to show for Meta placement: $metaPlacementId (ad not loaded)")
                listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad is not loaded"))
            }
        }
    }
}
