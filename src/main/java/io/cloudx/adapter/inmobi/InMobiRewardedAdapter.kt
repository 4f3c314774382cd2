/*
 * Wraps an InMobi interstitial so it behaves as a CloudX rewarded adapter. load first checks that
 * the InMobi SDK is initialized and that the server extras hold a positive placement ID, then
 * builds an InMobiInterstitial with partner extras and loads it from the adm bid payload. The new
 * instance is kept in interstitialAd, which isAdReady and show both read, so show only works after
 * a load whose ad reports ready. An object from createAdListener turns InMobi callbacks into
 * CloudX listener events and tracks whether rewards were unlocked, reporting the reward at
 * dismissal before onAdHidden. destroy drops both the ad and the listener.
 */
package io.cloudx.adapter.inmobi

import android.content.Context
import android.os.Bundle
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

class InMobiRewardedAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
    private val sdkVersion: String
) : CloudXRewardedAdapter() {

    /**
     * Each load call sets this to a fresh instance, replacing any earlier one; it is null before
     * the first load and after destroy.
     */
    private var interstitialAd: InMobiInterstitial? = null

    override fun destroy() {
        val placementId = serverExtras.getInMobiPlacementId()
        logger.d("Destroying rewarded ad for InMobi placement: $placementId")

        // Clearing both references makes isAdReady return false and makes show report
        // ADAPTER_AD_NOT_READY until the next load.
        interstitialAd = null
        listener = null
    }

    override fun isAdReady(): Boolean {
        // Returns false when no ad has been created, so callers can poll this before any load.
        return interstitialAd?.isReady ?: false
    }

    override fun load(params: CloudXAdapterLoadParams) {
        if (!InMobiSdk.isSDKInitialized()) {
            logger.e("InMobi SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "InMobi SDK not initialized"
                )
            )
            return
        }

        // The extra is parsed from a string: "12345" gives 12345, "abc" gives null, and "0" or
        // "-7" fail the positive check; each failure ends in ADAPTER_INVALID_SERVER_EXTRAS with no
        // ad created.
        val placementId = serverExtras.getInMobiPlacementId()
        if (placementId == null || placementId <= 0L) {
            logger.e("InMobi placement ID is null or invalid")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "InMobi placement ID is null or invalid"
                )
            )
            return
        }

        logger.d("Loading rewarded ad for InMobi placement: $placementId")

        // The event listener is built from the listener value at this moment, so events for this
        // ad go to that object even if the field changes later. Each load also gets a new listener
        // object, which starts hasGrantedReward at false.
        InMobiInterstitial(
            context,
            placementId,
            createAdListener(placementId, listener)
        ).also { interstitialAd = it }.apply {

            // Extras are set before load so that the partner name and version go with the request.
            setExtras(getInMobiExtras(sdkVersion))

            // Load adm
            val bidResponseBytes = adm.toByteArray(Charsets.UTF_8)
            // Loads from the bid markup bytes rather than from a plain placement request; the
            // outcome arrives through onAdLoadSucceeded or onAdLoadFailed.
            load(bidResponseBytes)
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = serverExtras.getInMobiPlacementId()
        logger.d("Attempting to show rewarded ad for InMobi placement: $placementId")

        val ad = interstitialAd

        // Reads the field once into ad so that the null check and show act on the same instance.
        if (ad == null || !ad.isReady) {
            logger.w("Rewarded ad not ready to show for InMobi placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Rewarded ad is not loaded or ready to play"
                )
            )
            return
        }

        logger.d("Showing rewarded ad for InMobi placement: $placementId")
        ad.show()
    }

    private fun createAdListener(
        placementId: Long,
        listener: CloudXRewardedAdapterListener?
    ): InterstitialAdEventListener {
        return object : InterstitialAdEventListener() {
            /**
             * Once set, this stays true for the life of this listener, which means for the ad from
             * one load.
             */
            var hasGrantedReward = false

            override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
                logger.e("Rewarded ad failed to display for InMobi placement: $placementId")
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
                        "Rewarded ad failed to display"
                    )
                )
            }

            override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, info: AdMetaInfo) {
                logger.d("Rewarded ad displayed for InMobi placement: $placementId")
                listener?.onAdDisplayed()
            }

            override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
                logger.d("Rewarded ad dismissed for InMobi placement: $placementId")

                // If user was rewarded, notify the reward listener
                if (hasGrantedReward) {
                    // The reward goes out before onAdHidden, so a listener that reacts to hiding
                    // already knows the user earned it. The reward sent is the constructor's
                    // CloudXReward, not the InMobi rewards map.
                    listener?.onUserRewarded(reward)
                }

                listener?.onAdHidden()
            }

            override fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial, info: AdMetaInfo) {
                logger.d("Rewarded ad loaded successfully for InMobi placement: $placementId")
                listener?.onAdLoaded()
            }

            override fun onAdLoadFailed(
                inMobiInterstitial: InMobiInterstitial,
                adRequestStatus: InMobiAdRequestStatus
            ) {
                logger.e("Rewarded ad failed to load for InMobi placement $placementId with error: ${adRequestStatus.message} (${adRequestStatus.statusCode})")
                // convertToCloudXError in InMobiUtils maps the InMobi status to a CloudX error
                // code.
                listener?.onAdError(adRequestStatus.convertToCloudXError())
            }

            /**
             * Fetch events are only logged; the CloudX listener learns of load results only
             * through onAdLoadSucceeded and onAdLoadFailed.
             */
            override fun onAdFetchSuccessful(inMobiInterstitial: InMobiInterstitial, info: AdMetaInfo) {
                logger.d("Rewarded ad fetch successful for InMobi placement: $placementId")
            }

            override fun onAdFetchFailed(
                inMobiInterstitial: InMobiInterstitial,
                adRequestStatus: InMobiAdRequestStatus
            ) {
                logger.e("Rewarded ad fetch failed for InMobi placement $placementId: ${adRequestStatus.message}")
            }

            override fun onAdClicked(
                inMobiInterstitial: InMobiInterstitial,
                params: MutableMap<Any, Any>?
            ) {
                logger.d("Rewarded ad clicked for InMobi placement: $placementId")
                listener?.onAdClicked()
            }

            override fun onAdImpression(inMobiInterstitial: InMobiInterstitial) {
                logger.d("Rewarded ad impression logged for InMobi placement: $placementId")
                listener?.onAdImpression()
            }

            override fun onAdWillDisplay(inMobiInterstitial: InMobiInterstitial) {
                logger.d("Rewarded ad will display for InMobi placement: $placementId")
            }

            override fun onRewardsUnlocked(
                inMobiInterstitial: InMobiInterstitial,
                rewards: MutableMap<Any, Any>?
            ) {
                logger.d("Rewarded ad rewards unlocked for InMobi placement: $placementId, rewards: $rewards")

                // Mark that user should get the reward when they dismiss the ad
                hasGrantedReward = true
            }

            override fun onUserLeftApplication(inMobiInterstitial: InMobiInterstitial) {
                logger.d("Rewarded ad left application for InMobi placement: $placementId")
            }
        }
    }
}
