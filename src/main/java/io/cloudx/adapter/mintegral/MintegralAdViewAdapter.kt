/*
 * Wraps a Mintegral banner as a CloudX ad view. load checks SDK state and the server extras,
 * builds an MBBannerView sized from adViewSize, and loads it from the bid payload adm. The nested
 * listener passes Mintegral banner callbacks on to the CloudX listener and hands over the stored
 * view when loading succeeds. bannerView and listener are state shared by load, the callbacks and
 * destroy. Once destroy has run, both are null, so later callbacks reach no one.
 */
package io.cloudx.adapter.mintegral

import android.content.Context
import android.os.Bundle

import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.toCloudXError

internal class MintegralAdViewAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXAdViewAdapter() {

    /**
     * Set in load before the ad is requested, so that onLoadSuccessed can hand the view to the
     * listener. destroy clears it.
     */
    private var bannerView: MBBannerView? = null

    override fun destroy() {
        val placementId = serverExtras.getMintegralPlacementId()
        logger.d("Destroying banner ad for Mintegral placement: $placementId")

        // A second destroy, or a destroy before any load, finds bannerView null, so release is
        // skipped. Clearing listener silences any callback that arrives later.
        bannerView?.release()
        bannerView = null
        listener = null
    }

    @Suppress("DEPRECATION")
    override fun load(params: CloudXAdapterLoadParams) {
        // Each failed check reports exactly one error and returns before a view is created, so no
        // banner request is made.
        if (!isMintegralSdkInitialized()) {
            val message = "Mintegral SDK not initialized"
            logger.e(message)
            listener?.onAdError(
                toCloudXError(
                    CloudXErrorCode.ADAPTER_NOT_INITIALIZED,
                    message,
                ),
            )
            return
        }

        val placementId = serverExtras.getMintegralPlacementId()
        val unitId = serverExtras.getMintegralAdUnitId()

        // placementId and unitId both come from serverExtras. A null or empty value counts as
        // missing and is reported as an invalid server extra.
        if (placementId.isNullOrEmpty()) {
            val message = "Mintegral placement ID is null or empty"
            logger.e(message)
            listener?.onAdError(
                toCloudXError(
                    CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS,
                    message,
                ),
            )
            return
        }

        if (unitId.isNullOrEmpty()) {
            val message = "Mintegral ad unit ID is null or empty"
            logger.e(message)
            listener?.onAdError(
                toCloudXError(
                    CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS,
                    message,
                ),
            )
            return
        }

        // adm is the bid payload later given to loadFromBid. An empty value is reported with the
        // same invalid-server-extras code.
        if (adm.isEmpty()) {
            val message = "Mintegral bid token (adm) is empty"
            logger.e(message)
            listener?.onAdError(
                toCloudXError(
                    CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS,
                    message,
                ),
            )
            return
        }

        logger.d("Loading banner ad for Mintegral placement: $placementId, adUnit: $unitId")

        // Map the CloudX size to a Mintegral banner size type, keeping the requested dimensions
        val bannerSize =
            if (adViewSize == CloudXAdViewSize.standard) {
                // Only Standard and MREC get their own type. Every other size falls to the last
                // branch, and all three branches take width and height unchanged from adViewSize.
                BannerSize(BannerSize.STANDARD_TYPE, adViewSize.w, adViewSize.h)
            } else if (adViewSize == CloudXAdViewSize.MREC) {
                BannerSize(BannerSize.MEDIUM_TYPE, adViewSize.w, adViewSize.h)
            } else {
                BannerSize(BannerSize.DEV_SET_TYPE, adViewSize.w, adViewSize.h)
            }

        // Create and configure banner view
        val view = MBBannerView(context)
        // Stored before the load starts, because the listener finds the view only through this
        // field.
        bannerView = view
        view.apply {
            init(bannerSize, placementId, unitId)

            // Set refresh time to 0 to disable auto-refresh
            setRefreshTime(0)

            // Disable close button
            setAllowShowCloseBtn(false)

            // Set listener
            setBannerAdListener(MintegralBannerAdListener(placementId))

            // Load ad from bid response
            logger.d("Starting to load banner ad from bid for Mintegral placement: $placementId")
            // The outcome of this load is reported through MintegralBannerAdListener, not returned
            // here.
            loadFromBid(adm)
        }
    }

    /**
     * It is an inner class, so each callback reads the adapter's current bannerView and listener,
     * which destroy may already have cleared.
     */
    private inner class MintegralBannerAdListener(
        private val placementId: String,
    ) : BannerAdListener {
        override fun onLoadSuccessed(ids: MBridgeIds?) {
            val creativeId = bannerView?.creativeIdWithUnitId
            logger.d("Banner ad loaded for Mintegral placement: $placementId, creativeId: $creativeId")
            // If destroy ran before this callback, bannerView is null and onAdLoaded is not
            // called.
            bannerView?.let { view ->
                listener?.onAdLoaded(view)
            }
        }

        override fun onLoadFailed(
            ids: MBridgeIds?,
            errorMessage: String?,
        ) {
            logger.e("Banner ad failed to load for Mintegral placement $placementId: $errorMessage")
            // toMintegralError turns the Mintegral message, which may be null, into the CloudX
            // error passed on.
            listener?.onAdError(errorMessage.toMintegralError())
        }

        override fun onLogImpression(ids: MBridgeIds?) {
            logger.d("Banner ad impression for Mintegral placement: $placementId")
            // A single Mintegral impression event produces two notifications, first displayed and
            // then impression.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onClick(ids: MBridgeIds?) {
            logger.d("Banner ad clicked for Mintegral placement: $placementId")
            listener?.onAdClicked()
        }

        /**
         * This callback and the two fullscreen ones below are only logged and have no matching
         * CloudX callback.
         */
        override fun onLeaveApp(ids: MBridgeIds?) {
            logger.d("Banner ad left application for Mintegral placement: $placementId")
        }

        override fun showFullScreen(ids: MBridgeIds?) {
            logger.d("Banner ad expanded to fullscreen for Mintegral placement: $placementId")
        }

        override fun closeFullScreen(ids: MBridgeIds?) {
            logger.d("Banner ad closed fullscreen for Mintegral placement: $placementId")
        }

        override fun onCloseBanner(ids: MBridgeIds?) {
            logger.d("Banner ad close button clicked for Mintegral placement: $placementId")
            // Mapped to onAdHidden, even though load turns the close button off.
            listener?.onAdHidden()
        }
    }
}
