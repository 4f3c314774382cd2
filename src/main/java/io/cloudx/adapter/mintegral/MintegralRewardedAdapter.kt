/*
 * Adapts a Mintegral bid-based rewarded video handler to the CloudX rewarded adapter contract.
 * load checks SDK readiness and the server extras, creates its own handler,
 * attaches the inner listener and starts loading from the bid token. The listener then turns
 * Mintegral callbacks into CloudX listener events. show and isAdReady both rely on the handler
 * stored by load, so load must run first. destroy drops both the handler and the listener, so
 * later calls report not ready and later callbacks are ignored.
 */
package io.cloudx.adapter.mintegral

import android.content.Context
import android.os.Bundle

import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * Mintegral rewarded ad adapter implementation.
 * Handles loading, displaying, and lifecycle management of Mintegral rewarded ads.
 */
internal class MintegralRewardedAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger
) : CloudXRewardedAdapter() {

    /**
     * Set only by a load that passes every check. It is null before load, after a failed check and
     * after destroy, which makes show report ADAPTER_AD_NOT_READY and isAdReady return false.
     */
    private var adHandler: MBBidRewardVideoHandler? = null

    /**
     * Checks stop at the first failure with a single onAdError, and no handler is created. The
     * order is SDK init, placement ID, ad unit ID, then bid token, so an uninitialised SDK with
     * empty extras reports only ADAPTER_NOT_INITIALIZED. Success is not reported here; onAdLoaded
     * comes later through onVideoLoadSuccess.
     */
    override fun load(params: CloudXAdapterLoadParams) {
        // Verify Mintegral SDK is initialized
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Mintegral SDK not initialized")
            )
            return
        }

        val placementId = serverExtras.getMintegralPlacementId()
        val adUnitId = serverExtras.getMintegralAdUnitId()

        if (placementId.isNullOrEmpty()) {
            logger.e("Mintegral placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral placement ID is null or empty")
            )
            return
        }

        if (adUnitId.isNullOrEmpty()) {
            logger.e("Mintegral ad unit ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral ad unit ID is null or empty")
            )
            return
        }

        if (adm.isEmpty()) {
            logger.e("Mintegral bid token (adm) is empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral bid token (adm) is empty")
            )
            return
        }

        logger.d("Loading rewarded ad for Mintegral placement: $placementId, adUnit: $adUnitId")

        // The listener is set before loadFromBid so the handler's load callbacks reach this
        // adapter. placementId and adUnitId are non-null here because the checks above returned on
        // null or empty. Each adapter owns its handler, so a second adapter on the same unit cannot
        // take over its events or readiness.
        MBBidRewardVideoHandler(
            context.applicationContext,
            placementId,
            adUnitId
        ).also { handler ->
            adHandler = handler

            // Set reward video listener
            handler.setRewardVideoListener(
                MintegralRewardedVideoListener(placementId)
            )

            // Load ad from bid
            logger.d("Starting to load rewarded ad from bid for Mintegral placement: $placementId")
            handler.loadFromBid(adm)
        }
    }

    /**
     * Both a missing handler and an unready bid are reported through the listener as
     * ADAPTER_AD_NOT_READY rather than thrown. The placement ID is read only for logging and may
     * be null.
     */
    override fun show(params: CloudXAdapterShowParams) {
        val placementId = serverExtras.getMintegralPlacementId()
        logger.d("Attempting to show rewarded ad for Mintegral placement: $placementId")

        val handler = adHandler

        if (handler == null) {
            logger.w("Rewarded ad handler is null")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad handler is null")
            )
            return
        }

        if (handler.isBidReady) {
            logger.d("Showing rewarded ad for Mintegral placement: $placementId")
            handler.showFromBid(params.activity)
        } else {
            logger.w("Rewarded ad is not ready to show (isBidReady=false)")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Rewarded ad is not ready to show (isBidReady=false)"
                )
            )
        }
    }

    override fun isAdReady(): Boolean {
        // Returns false both when no handler exists and when the handler's bid is not ready yet.
        return adHandler?.isBidReady ?: false
    }

    /**
     * Only references are cleared, and no call is made on the handler itself. Every callback goes
     * through listener?., so callbacks arriving after this are dropped.
     */
    override fun destroy() {
        val placementId = serverExtras.getMintegralPlacementId()
        logger.d("Destroying rewarded ad for Mintegral placement: $placementId")

        // Just clear our reference
        adHandler = null

        // Clear listener reference
        listener = null
    }

    /**
     * Internal RewardVideoListener implementation for Mintegral.
     */
    private inner class MintegralRewardedVideoListener(
        private val placementId: String
    ) : RewardVideoListener {

        override fun onLoadSuccess(ids: MBridgeIds?) {
            logger.d("Rewarded campaign loaded for Mintegral placement: $placementId")
        }

        override fun onVideoLoadSuccess(ids: MBridgeIds?) {
            // Reads the outer adHandler, which is null after destroy, so creativeId can log as
            // null.
            val creativeId = adHandler?.creativeIdWithUnitId
            logger.d("Rewarded video loaded for Mintegral placement: $placementId, creativeId: $creativeId")
            listener?.onAdLoaded()
        }

        override fun onVideoLoadFail(ids: MBridgeIds?, errorMsg: String?) {
            logger.e("Rewarded video failed to load for Mintegral placement $placementId: $errorMsg")
            // toMintegralError maps the free-text message to a CloudX error code, and a null
            // message becomes an internal error.
            listener?.onAdError(errorMsg.toMintegralError())
        }

        override fun onAdShow(ids: MBridgeIds?) {
            logger.d("Rewarded ad displayed for Mintegral placement: $placementId")
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
            // A null rewardInfo counts as not completed. For example, a skipped video gives
            // isCompleteView false, so only onAdHidden fires. A full view fires onUserRewarded
            // with the constructor's reward first, then onAdHidden.
            val isCompleted = rewardInfo?.isCompleteView ?: false
            logger.d("Rewarded ad closed for Mintegral placement: $placementId, isCompleteView: $isCompleted")

            // Check if user earned reward
            if (isCompleted) {
                listener?.onUserRewarded(reward)
            }

            listener?.onAdHidden()
        }

        override fun onShowFail(ids: MBridgeIds?, errorMsg: String?) {
            logger.e("Rewarded ad failed to show for Mintegral placement $placementId: $errorMsg")
            // Show failures always use ADAPTER_DISPLAY_FAILED, whatever the message text, unlike
            // load failures.
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
                    "[Mintegral] ${errorMsg ?: "Ad display failed"}"
                )
            )
        }

        override fun onVideoAdClicked(ids: MBridgeIds?) {
            logger.d("Rewarded ad clicked for Mintegral placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onVideoComplete(ids: MBridgeIds?) {
            logger.d("Rewarded video complete for Mintegral placement: $placementId")
            // This callback indicates video playback completed
            // Reward is granted in onAdClose with isCompleteView flag
        }

        override fun onEndcardShow(ids: MBridgeIds?) {
            logger.d("Rewarded endcard displayed for Mintegral placement: $placementId")
        }
    }
}
