/*
 * Loads a Moloco native ad for CloudX mediation and reports its lifecycle to a
 * CloudXNativeAdAdapterListener. load checks that the Moloco SDK is initialized and that a
 * placement ID can be read from serverExtras. It then asks Moloco to create a native ad
 * asynchronously. The creation callback stores the ad, attaches one inner listener for both load
 * and interaction events, and loads the adm markup. On load success, that listener reads the
 * stored ad, wraps it with its assets and forwards impressions and clicks. destroy releases the ad
 * and drops the CloudX listener.
 */
package io.cloudx.adapter.moloco

import android.content.Context
import android.os.Bundle
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.NativeAd
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener

internal class MolocoNativeAdapter(
    private val context: Context,
    private val adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger
) : CloudXNativeAdAdapter() {

    /**
     * Set only inside the create callback and cleared by destroy. The load listener reads this
     * field instead of its MolocoAd argument, so it is the single handle the adapter keeps.
     */
    private var nativeAd: NativeAd? = null

    /**
     * The placement ID is looked up here only for the log line. Once listener is null, every
     * listener?. call in the inner listener does nothing, so Moloco callbacks arriving after
     * destroy reach no CloudX code.
     */
    override fun destroy() {
        val placementId = serverExtras.getMolocoPlacementId()
        logger.d("Destroying native ad for Moloco placement: $placementId")
        nativeAd?.destroy()
        nativeAd = null
        listener = null
    }

    /**
     * Each failed precondition sends exactly one onAdError and returns without calling Moloco. The
     * SDK check runs first. For example, an initialized SDK with a placement ID of "" yields
     * ADAPTER_INVALID_SERVER_EXTRAS.
     */
    override fun load(params: CloudXAdapterLoadParams) {
        // Check if Moloco SDK is initialized
        if (!Moloco.isInitialized()) {
            val errorMsg = "Moloco SDK not initialized"
            logger.e(errorMsg)
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(errorMsg))
            return
        }

        val placementId = serverExtras.getMolocoPlacementId()
        if (placementId.isNullOrEmpty()) {
            val errorMsg = "Moloco placement ID is null or empty"
            logger.e(errorMsg)
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(errorMsg))
            return
        }

        logger.d("Loading native ad for Moloco placement: $placementId")

        Moloco.createNativeAd(
            getMolocoMediationInfo(),
            placementId,
            null
        ) { createdNativeAd, createError ->
            if (createdNativeAd == null) {
                // If Moloco returns neither an ad nor an error, the fallback internal error still
                // guarantees the listener hears about the failure.
                val error = createError?.toCloudXError()
                    ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Moloco failed to create native ad")
                logger.e("Native ad create failed for Moloco placement $placementId: ${error.message}")
                listener?.onAdError(error)
                return@createNativeAd
            }

            // Store reference for cleanup
            this.nativeAd = createdNativeAd

            // NativeAd.InteractionListener for callbacks, AdLoad.Listener for load state
            val molocoNativeListener = NativeAdInteractionAndLoadListener(placementId)
            // The same object serves as both interaction and load listener, so every callback logs
            // the same placementId.
            createdNativeAd.setInteractionListener(molocoNativeListener)
            createdNativeAd.load(adm, molocoNativeListener)
        }
    }

    private inner class NativeAdInteractionAndLoadListener(
        private val placementId: String
    ) : AdLoad.Listener, NativeAd.InteractionListener {

        /**
         * If the field is null here, the ad was never stored or destroy has cleared it. That case
         * is reported as ADAPTER_INVALID_LOAD_STATE instead of loading a missing ad.
         */
        override fun onAdLoadSuccess(molocoAd: MolocoAd) {
            val currentNativeAd = nativeAd
            if (currentNativeAd == null) {
                val errorMsg = "Moloco onAdLoadSuccess fired but nativeAd was null (placement: $placementId)"
                logger.e(errorMsg)
                listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE.toCloudXError(errorMsg))
                return
            }

            // A successful load with null assets is treated as a failure, so onNativeAdLoaded is
            // never called with an ad that has nothing to render.
            val assets = currentNativeAd.assets
            if (assets == null) {
                val errorMsg = "Moloco native ad assets are null (placement: $placementId)"
                logger.e(errorMsg)
                listener?.onAdError(CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS.toCloudXError(errorMsg))
                return
            }

            logger.d("Native ad loaded for Moloco placement: $placementId")
            // The wrapper gets the same NativeAd instance the adapter still holds. Calling destroy
            // on the adapter therefore destroys the ad behind the wrapper too.
            listener?.onNativeAdLoaded(MolocoCloudXNativeAd(currentNativeAd, assets, logger))
        }

        override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
            logger.e("Native ad load failed for Moloco placement $placementId: ${molocoAdError.description}")
            listener?.onAdError(molocoAdError.toCloudXError())
        }

        override fun onImpressionHandled() {
            logger.d("Native ad impression for Moloco placement: $placementId")
            listener?.onAdImpression()
        }

        override fun onGeneralClickHandled() {
            logger.d("Native ad clicked for Moloco placement: $placementId")
            listener?.onAdClicked()
        }
    }
}
