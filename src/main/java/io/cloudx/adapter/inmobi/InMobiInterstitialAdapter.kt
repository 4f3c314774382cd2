/*
 * Bridges a bid-supplied InMobi interstitial into the CloudX interstitial adapter contract. load
 * checks that the InMobi SDK is initialized and that the server extras give a positive placement
 * id. It then builds an InMobiInterstitial wired to an event listener, applies extras and loads it
 * from the UTF-8 bytes of adm. InMobi callbacks become CloudX listener calls for loaded, error,
 * displayed, hidden, click and impression, and the other callbacks are only logged. show and
 * isAdReady read the interstitialAd field that load sets, so load must run first, and destroy
 * clears both that field and the listener.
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
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

class InMobiInterstitialAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
    private val sdkVersion: String,
) : CloudXInterstitialAdapter() {

    /**
     * Set by each load before the InMobi request starts, so a second load replaces the earlier ad;
     * null before any load and after destroy.
     */
    private var interstitialAd: InMobiInterstitial? = null

    override fun destroy() {
        // The placement id is looked up only for the log line, and a null result is logged as it
        // is.
        val placementId = serverExtras.getInMobiPlacementId()
        logger.d("Destroying interstitial ad for InMobi placement: $placementId")

        interstitialAd = null
        // After this, error reports that load and show make through the field go nowhere, since
        // every call site uses a safe call.
        listener = null
    }

    override fun isAdReady(): Boolean {
        // Compares with true so that a missing ad gives false instead of null.
        return interstitialAd?.isReady == true
    }

    override fun load(params: CloudXAdapterLoadParams) {
        // Each failure reports through onAdError and returns before any ad object is created, so
        // interstitialAd keeps its previous value.
        if (!InMobiSdk.isSDKInitialized()) {
            val msg = "InMobi SDK not initialized"
            logger.e(msg)
            listener?.onAdError(
                error = toCloudXError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED, msg)
            )
            return
        }

        val placementId = serverExtras.getInMobiPlacementId()
        // Zero and negative ids are rejected along with null: 0 fails here, while 1 goes on to
        // creation.
        if (placementId == null || placementId <= 0) {
            val msg = "InMobi placement ID is null or invalid"
            logger.e(msg)
            listener?.onAdError(
                error = toCloudXError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, msg)
            )
            return
        }

        logger.d("Loading interstitial ad for InMobi placement: $placementId")

        // 1) Create InMobiInterstitial with listener
        val interstitial = InMobiInterstitial(context, placementId, createAdListener(placementId, listener))
        // Stored before load is called so show and isAdReady can see the ad while the request is
        // in flight; readiness then depends on InMobi.
        interstitialAd = interstitial

        // 2) Set extras
        interstitial.setExtras(getInMobiExtras(sdkVersion))

        // 3) Call load() with bid response token bytes via byte[] overload
        val bidResponseBytes = adm.toByteArray(Charsets.UTF_8)
        // adm is the bid response token, encoded as UTF-8 bytes; the outcome arrives later through
        // onAdLoadSucceeded or onAdLoadFailed.
        interstitial.load(bidResponseBytes)
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = serverExtras.getInMobiPlacementId()
        logger.d("Attempting to show interstitial ad for InMobi placement: $placementId")

        // The not-ready branch and the missing-ad branch send the same ADAPTER_AD_NOT_READY error,
        // and only the logged message carries the placement id.
        interstitialAd?.let { ad ->
            if (ad.isReady) {
                logger.d("Showing interstitial ad for InMobi placement: $placementId")
                ad.show()
            } else {
                val msg = "Interstitial ad not ready to show for InMobi placement: $placementId"
                logger.w(msg)
                listener?.onAdError(
                    error = toCloudXError(
                        CloudXErrorCode.ADAPTER_AD_NOT_READY,
                        "Interstitial ad is not loaded or ready to play"
                    )
                )
            }
        } ?: run {
            val msg = "Interstitial ad not ready to show for InMobi placement: $placementId"
            logger.w(msg)
            listener?.onAdError(
                error = toCloudXError(
                    CloudXErrorCode.ADAPTER_AD_NOT_READY,
                    "Interstitial ad is not loaded or ready to play"
                )
            )
        }
    }

    /**
     * The listener argument is captured when load runs, so these callbacks call that instance
     * rather than reading the field again.
     */
    private fun createAdListener(
        placementId: Long,
        listener: CloudXInterstitialAdapterListener?
    ): InterstitialAdEventListener {
        return object : InterstitialAdEventListener() {
            override fun onAdLoadSucceeded(ad: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
                logger.d("Interstitial ad loaded successfully for InMobi placement: $placementId")
                listener?.onAdLoaded()
            }

            override fun onAdLoadFailed(
                ad: InMobiInterstitial,
                adRequestStatus: InMobiAdRequestStatus
            ) {
                logger.e("Interstitial ad failed to load for InMobi placement $placementId with error: ${adRequestStatus.message} (${adRequestStatus.statusCode})")
                listener?.onAdError(
                    error = adRequestStatus.convertToCloudXError()
                )
            }

            override fun onAdDisplayed(ad: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
                logger.d("Interstitial ad displayed for InMobi placement: $placementId")
                listener?.onAdDisplayed()
            }

            override fun onAdDisplayFailed(ad: InMobiInterstitial) {
                val msg = "Interstitial ad failed to display for InMobi placement: $placementId"
                logger.e(msg)
                listener?.onAdError(
                    error = toCloudXError(
                        CloudXErrorCode.ADAPTER_DISPLAY_FAILED,
                        "Interstitial ad failed to display"
                    )
                )
            }

            /**
             * This callback and the other log-only ones have no CloudX counterpart and forward
             * nothing.
             */
            override fun onAdWillDisplay(ad: InMobiInterstitial) {
                logger.d("Interstitial ad will display for InMobi placement: $placementId")
            }

            override fun onAdDismissed(ad: InMobiInterstitial) {
                logger.d("Interstitial ad dismissed for InMobi placement: $placementId")
                listener?.onAdHidden()
            }

            override fun onAdClicked(
                ad: InMobiInterstitial,
                params: Map<Any, Any>
            ) {
                logger.d("Interstitial ad clicked for InMobi placement: $placementId")
                listener?.onAdClicked()
            }

            override fun onAdImpression(ad: InMobiInterstitial) {
                logger.d("Interstitial ad impression logged for InMobi placement: $placementId")
                listener?.onAdImpression()
            }

            override fun onUserLeftApplication(ad: InMobiInterstitial) {
                logger.d("Interstitial ad, user left application for InMobi placement: $placementId")
            }

            /**
             * Fetch callbacks are only logged; load success or failure is reported by
             * onAdLoadSucceeded and onAdLoadFailed.
             */
            override fun onAdFetchSuccessful(ad: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
                logger.d("Interstitial ad fetch successful for InMobi placement: $placementId")
            }

            override fun onAdFetchFailed(
                ad: InMobiInterstitial,
                adRequestStatus: InMobiAdRequestStatus
            ) {
                logger.e("Interstitial ad fetch failed for InMobi placement $placementId: ${adRequestStatus.message}")
            }

            override fun onRewardsUnlocked(
                ad: InMobiInterstitial,
                rewards: Map<Any, Any>
            ) {
                // Interstitials pass no rewards to CloudX, so an unlocked reward is only logged as
                // a warning.
                logger.w("Unexpected reward on interstitial ad (not supported): $rewards")
            }
        }
    }
}
