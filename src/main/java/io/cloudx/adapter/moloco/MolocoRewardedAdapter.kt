/*
 * Loads and shows a Moloco rewarded interstitial for CloudX mediation and translates its callbacks
 * into CloudXRewardedAdapterListener events. load validates the SDK state and placement ID, then
 * creates the ad asynchronously. It stores both the ad and one RewardedAdListener, which acts as
 * the load listener now and the show listener later. show proceeds only if that pair exists and
 * the ad reports isLoaded. Moloco's reward signal is only recorded; onUserRewarded is emitted when
 * the ad is hidden, just before onAdHidden.
 */
package io.cloudx.adapter.moloco

import android.content.Context
import android.os.Bundle
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.RewardedInterstitialAd
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener

internal class MolocoRewardedAdapter(
    private val context: Context,
    private val adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger
) : CloudXRewardedAdapter() {

    /**
     * Null until the create callback succeeds and again after destroy. show and isAdReady both
     * read it.
     */
    private var rewardedAd: RewardedInterstitialAd? = null
    /**
     * Holds the listener that was passed to load. show must hand Moloco this same object, because
     * it also implements the show callbacks and carries the reward flag. Each load creates a new
     * one, so the flag starts false.
     */
    private var showListener: RewardedAdListener? = null

    override fun destroy() {
        val placementId = serverExtras.getMolocoPlacementId()
        logger.d("Destroying rewarded ad for Moloco placement: $placementId")
        rewardedAd?.destroy()
        rewardedAd = null
        showListener = null
        listener = null
    }

    /**
     * Returns false before creation finishes, after destroy, and until Moloco itself reports the
     * ad as loaded.
     */
    override fun isAdReady(): Boolean {
        return rewardedAd?.isLoaded() ?: false
    }

    override fun load(params: CloudXAdapterLoadParams) {
        // Check if Moloco SDK is initialized
        if (!Moloco.isInitialized()) {
            val errorMsg = "Moloco SDK not initialized"
            logger.e(errorMsg)
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(errorMsg))
            return
        }

        // The same check as in the native adapter: a null or empty ID ends the load with
        // ADAPTER_INVALID_SERVER_EXTRAS before any Moloco call is made.
        val placementId = serverExtras.getMolocoPlacementId()
        if (placementId.isNullOrEmpty()) {
            val errorMsg = "Moloco placement ID is null or empty"
            logger.e(errorMsg)
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(errorMsg))
            return
        }

        logger.d("Loading rewarded ad for Moloco placement: $placementId")

        Moloco.createRewardedInterstitial(
            getMolocoMediationInfo(),
            placementId,
            null
        ) { createdRewardedAd, createError ->
            if (createdRewardedAd == null) {
                // This fallback covers a callback that returns neither an ad nor an error, so the
                // listener always gets an onAdError.
                val error = createError?.toCloudXError()
                    ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Moloco failed to create rewarded")
                logger.e("Rewarded ad create failed for Moloco placement $placementId: ${error.message}")
                listener?.onAdError(error)
                return@createRewardedInterstitial
            }

            // Store reference for later show
            this.rewardedAd = createdRewardedAd

            // AdLoad.Listener for load state, RewardedInterstitialAdShowListener for show callbacks
            val molocoRewardedListener = RewardedAdListener(placementId)
            this.showListener = molocoRewardedListener
            createdRewardedAd.load(adm, molocoRewardedListener)
        }
    }

    /**
     * The placement ID is used only for logging. Readiness depends entirely on the stored ad and
     * listener.
     */
    override fun show(params: CloudXAdapterShowParams) {
        val placementId = serverExtras.getMolocoPlacementId()
        logger.d("Attempting to show rewarded ad for Moloco placement: $placementId")

        val currentRewardedAd = rewardedAd
        val currentShowListener = showListener

        // All three conditions must hold. For example, calling show before the create callback has
        // run leaves rewardedAd null, so ADAPTER_AD_NOT_READY is sent and Moloco's show is never
        // called.
        if (currentRewardedAd == null || !currentRewardedAd.isLoaded() || currentShowListener == null) {
            logger.w("Rewarded ad not ready to show for Moloco placement: $placementId")
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad is not loaded or ready to play"))
            return
        }

        logger.d("Showing rewarded ad for Moloco placement: $placementId")
        currentRewardedAd.show(currentShowListener)
    }

    private inner class RewardedAdListener(
        private val placementId: String
    ) : AdLoad.Listener, RewardedInterstitialAdShowListener {

        /**
         * Set by onUserRewarded and read in onAdHidden. It lives on this listener instance, so a
         * fresh load starts unrewarded.
         */
        private var hasGrantedReward = false

        // AdLoad.Listener callbacks

        override fun onAdLoadSuccess(molocoAd: MolocoAd) {
            logger.d("Rewarded ad loaded for Moloco placement: $placementId")
            listener?.onAdLoaded()
        }

        override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
            logger.e("Rewarded ad load failed for Moloco placement $placementId: ${molocoAdError.description}")
            listener?.onAdError(molocoAdError.toCloudXError())
        }

        // RewardedInterstitialAdShowListener callbacks

        override fun onAdShowSuccess(molocoAd: MolocoAd) {
            logger.d("Rewarded ad displayed for Moloco placement: $placementId")
            // One Moloco show success produces two CloudX events, display followed by impression.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onAdShowFailed(molocoAdError: MolocoAdError) {
            logger.e("Rewarded ad show failed for Moloco placement $placementId: ${molocoAdError.description}")
            listener?.onAdError(molocoAdError.toCloudXError(true))
        }

        /**
         * Example: the user closes the ad before Moloco calls onUserRewarded, so hasGrantedReward
         * is false. A reward is then sent only if serverExtras.shouldAlwaysRewardUser() returns
         * true. Either way, the reward event comes before onAdHidden.
         */
        override fun onAdHidden(molocoAd: MolocoAd) {
            // Grant reward if Moloco reported one or if always-reward is enabled
            if (hasGrantedReward || serverExtras.shouldAlwaysRewardUser()) {
                logger.d("Rewarded user with reward for Moloco placement: $placementId")
                listener?.onUserRewarded(reward)
            }
            logger.d("Rewarded ad hidden for Moloco placement: $placementId")
            listener?.onAdHidden()
        }

        override fun onAdClicked(molocoAd: MolocoAd) {
            logger.d("Rewarded ad clicked for Moloco placement: $placementId")
            listener?.onAdClicked()
        }

        /**
         * Only records the grant. The CloudX reward is delivered later in onAdHidden, so nothing
         * reaches the listener at this point.
         */
        override fun onUserRewarded(molocoAd: MolocoAd) {
            logger.d("Rewarded video granted reward for Moloco placement: $placementId")
            hasGrantedReward = true
        }

        /**
         * Logged only, with no CloudX event. Video completion below is handled the same way, since
         * reward state comes solely from onUserRewarded.
         */
        override fun onRewardedVideoStarted(molocoAd: MolocoAd) {
            logger.d("Rewarded video started for Moloco placement: $placementId")
        }

        override fun onRewardedVideoCompleted(molocoAd: MolocoAd) {
            logger.d("Rewarded video completed for Moloco placement: $placementId")
        }
    }
}
