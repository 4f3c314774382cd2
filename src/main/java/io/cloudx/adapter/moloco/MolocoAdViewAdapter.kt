/*
 * Loads and tracks one Moloco banner or MREC for CloudX, and relays Moloco's load and show
 * callbacks to the CloudX ad view listener. load first checks that Moloco is initialized and that
 * the server extras carry a placement ID. It then asks Moloco to create the matching view type and
 * loads the created banner with the adm string. The created banner is held in a field, and destroy
 * clears it together with the listener. After that, any late Moloco callback is dropped because
 * every listener call is null-safe.
 */
package io.cloudx.adapter.moloco

import android.content.Context
import android.os.Bundle
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams

/**
 * Moloco MREC / Banner AdView adapter (see [CloudXAdViewAdapter] doc for details).
 */
class MolocoAdViewAdapter(
    private val context: Context,
    private val adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger
) : CloudXAdViewAdapter() {
    /**
     * Set only after Moloco has created the view, and cleared by destroy. The load-success
     * callback reads it to hand the view to CloudX.
     */
    private var banner: Banner? = null

    override fun load(params: CloudXAdapterLoadParams) {
        if (!Moloco.isInitialized()) {
            logger.e("Moloco SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Moloco SDK not initialized")
            )
            return
        }

        val placementId = serverExtras.getMolocoPlacementId()
        if (placementId.isNullOrEmpty()) {
            logger.e("Moloco placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Moloco placement ID is null or empty")
            )
            return
        }
        logger.d("Loading $adViewSize ad for Moloco placement: $placementId")

        // Both create calls share this callback. Inside it, banner and listener are local names
        // that shadow the fields. this.banner is the field being set, and the listener passed to
        // load is the new callback object, not the CloudX listener.
        val onCreated: (Banner?, MolocoAdError.AdCreateError?) -> Unit =
            { banner, error ->
                if (banner == null) {
                    // Uses Moloco's create error converted to a CloudX error. It falls back to a
                    // generic internal error when Moloco returned neither a banner nor an error.
                    val cloudError = error?.toCloudXError() ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR
                        .toCloudXError("Moloco failed to create banner")
                    logger.e("Banner ad create failed for Moloco placement $placementId: ${cloudError.message}")
                    listener?.onAdError(cloudError)
                } else {
                    this.banner = banner
                    val listener = createListener(placementId)
                    // One object receives both the show and the load callbacks, and it is attached
                    // as the show listener before load starts.
                    banner.setAdShowListener(listener)
                    banner.load(this.adm, listener)
                }
            }
        // Only MREC uses createMREC; every other CloudXAdViewSize value goes through createBanner.
        if (adViewSize == CloudXAdViewSize.MREC) {
            Moloco.createMREC(
                getMolocoMediationInfo(),
                placementId,
                null,
                onCreated
            )
        } else {
            Moloco.createBanner(
                getMolocoMediationInfo(),
                placementId,
                null,
                onCreated
            )
        }
    }

    override fun destroy() {
        val placementId = serverExtras.getMolocoPlacementId()
        logger.d("Destroying $adViewSize ad for Moloco placement: $placementId")
        // The show listener is detached first and the CloudX listener cleared last. Together these
        // mean a callback arriving after destroy reaches no CloudX listener.
        banner?.setAdShowListener(null)
        banner?.destroy()
        banner = null
        listener = null
    }

    private fun createListener(placementId: String) = object : AdLoad.Listener, BannerAdShowListener {
        override fun onAdLoadSuccess(molocoAd: MolocoAd) {
            logger.d("Banner ad loaded for Moloco placement: $placementId")
            val banner = this@MolocoAdViewAdapter.banner
            // The field is null here if destroy ran between the load request and this callback.
            // That case is reported as an invalid load state, not as a loaded ad.
            if (banner != null) {
                listener?.onAdLoaded(banner)
            } else {
                val message = "Moloco onAdLoadSuccess fired but banner was null (placement: $placementId)"
                logger.e(message)
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE.toCloudXError(message)
                )
            }
        }

        override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
            logger.e("Banner ad load failed for Moloco placement $placementId: ${molocoAdError.description}")
            listener?.onAdError(molocoAdError.toCloudXError())
        }

        override fun onAdShowSuccess(molocoAd: MolocoAd) {
            logger.d("Banner ad displayed for Moloco placement: $placementId")
            // A successful show is reported to CloudX as both a display and an impression, in that
            // order.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onAdShowFailed(molocoAdError: MolocoAdError) {
            logger.e("Banner ad show failed for Moloco placement $placementId: ${molocoAdError.description}")
            // Show failures pass true to the error conversion, while load failures use the default
            // form.
            listener?.onAdError(molocoAdError.toCloudXError(true))
        }

        override fun onAdClicked(molocoAd: MolocoAd) {
            logger.d("Banner ad clicked for Moloco placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onAdHidden(molocoAd: MolocoAd) {
            logger.d("Banner ad hidden for Moloco placement: $placementId")
            listener?.onAdHidden()
        }
    }
}
