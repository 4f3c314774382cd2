/*
 * Connects one rewarded placement to the CloudX adapter contract. load checks that VungleAds is
 * initialized and that the placement_id server extra is present, then builds a RewardedAd for that
 * placement, attaches a listener and loads it with the bid markup adm. show plays the ad on the
 * caller's activity only when canPlayAd reports true; otherwise it reports ADAPTER_AD_NOT_READY.
 * The listener built in createAdListener forwards ad events to the CloudX listener but holds the
 * reward back until the ad ends. destroy detaches that listener and drops both references, so load
 * must precede show and nothing is forwarded after destroy.
 */
package io.cloudx.adapter.vungle

import android.content.Context
import android.os.Bundle

import com.vungle.ads.AdConfig
import com.vungle.ads.BaseAd
import com.vungle.ads.RewardedAd
import com.vungle.ads.RewardedAdListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener

class VungleRewardedAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger
) : CloudXRewardedAdapter() {

    /**
     * Stays null until a load gets past both checks; each later load replaces it, and destroy
     * clears it.
     */
    private var rewardedAd: RewardedAd? = null

    override fun isAdReady(): Boolean {
        // Returns false both before any load and after destroy, because a null ad makes the
        // comparison fail.
        return rewardedAd?.canPlayAd() == true
    }

    override fun load(params: CloudXAdapterLoadParams) {
        // Each early return reports an error and leaves any previously loaded ad in place.
        if (!VungleAds.isInitialized()) {
            logger.e("Vungle SDK not initialized")
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Vungle SDK not initialized"))
            return
        }

        val placementId = serverExtras.getVunglePlacementId()
        // A blank string is rejected the same way as a missing key, so RewardedAd is never built without
        // a placement.
        if (placementId.isNullOrEmpty()) {
            logger.e("Vungle placement ID is null or empty")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Vungle placement ID is null or empty"))
            return
        }

        logger.d("Loading rewarded ad for Vungle placement: $placementId")
        rewardedAd = RewardedAd(context, placementId, AdConfig())
        // The listener is attached before load so no load result is missed; it captures the CloudX
        // listener as it is now, so clearing the field later does not change what it calls.
        rewardedAd?.adListener = createAdListener(placementId, listener)
        rewardedAd?.load(adm)
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = serverExtras.getVunglePlacementId()
        logger.d("Attempting to show rewarded ad for Vungle placement: $placementId")

        // Readiness is checked again here rather than assumed from onAdLoaded, which covers both a
        // null ad and one whose canPlayAd is now false.
        if (isAdReady()) {
            logger.d("Showing rewarded ad for Vungle placement: $placementId")
            rewardedAd?.play(params.activity)
        } else {
            logger.w("Rewarded ad not ready to show for Vungle placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad is not loaded or ready to play")
            )
        }
    }

    private fun createAdListener(
        placementId: String,
        rewardedListener: CloudXRewardedAdapterListener?
    ): RewardedAdListener {
        return object : RewardedAdListener {

            /**
             * The flag lives in each listener object, so every load starts with no reward granted.
             */
            var hasGrantedReward = false

            override fun onAdLoaded(baseAd: BaseAd) {
                logger.d("Rewarded ad loaded successfully for Vungle placement: $placementId")
                rewardedListener?.onAdLoaded()
            }

            override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
                logger.e("Rewarded ad failed to load for Vungle placement $placementId with error: ${adError.errorMessage} (${adError.code})")
                rewardedListener?.onAdError(adError.convertToCloudXError())
            }

            override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
                logger.e("Rewarded ad failed to play for Vungle placement $placementId with error: ${adError.errorMessage} (${adError.code})")
                rewardedListener?.onAdError(adError.convertToCloudXError(isAdPresentError = true))
            }

            override fun onAdImpression(baseAd: BaseAd) {
                logger.d("Rewarded ad impression logged for Vungle placement: $placementId")
                // This one callback reports both displayed and impression, in that order.
                rewardedListener?.onAdDisplayed()
                rewardedListener?.onAdImpression()
            }

            override fun onAdStart(baseAd: BaseAd) {
                logger.d("Rewarded ad started for Vungle placement: $placementId")
            }

            override fun onAdEnd(baseAd: BaseAd) {
                logger.d("Rewarded ad ended for Vungle placement: $placementId")
                // The reward is passed on only at the end and only if onAdRewarded fired earlier
                // for this ad; an end without it produces onAdHidden alone.
                if (hasGrantedReward) {
                    rewardedListener?.onUserRewarded(reward)
                }
                rewardedListener?.onAdHidden()
            }

            override fun onAdClicked(baseAd: BaseAd) {
                logger.d("Rewarded ad clicked for Vungle placement: $placementId")
                rewardedListener?.onAdClicked()
            }

            override fun onAdLeftApplication(baseAd: BaseAd) {
                logger.d("Rewarded ad left application for Vungle placement: $placementId")
            }

            override fun onAdRewarded(baseAd: BaseAd) {
                logger.d("User rewarded for Vungle placement: $placementId")
                // This only records the grant; onAdEnd delivers it.
                hasGrantedReward = true
            }
        }
    }

    override fun destroy() {
        val placementId = serverExtras.getVunglePlacementId()
        logger.d("Destroying rewarded ad for Vungle placement: $placementId")
        // Detaching first stops later ad events from reaching the captured listener.
        rewardedAd?.adListener = null
        rewardedAd = null
        listener = null
    }
}
