/*
 * Loads and shows a Moloco interstitial for CloudX and turns Moloco's callbacks into CloudX
 * listener events. load checks that the SDK is initialized and that server extras carry a
 * placement ID, then asks Moloco to create the interstitial. Inside that callback it loads the ad
 * with the adm markup. A single inner listener handles both load and show callbacks and is stored
 * so show can pass the same object. destroy releases the ad and drops every reference, after which
 * no later event reaches the CloudX listener.
 */
package io.cloudx.adapter.moloco

import android.content.Context
import android.os.Bundle

import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.InterstitialAd
import com.moloco.sdk.publisher.InterstitialAdShowListener
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * CloudX Moloco Interstitial Adapter
 */
internal class MolocoInterstitialAdapter(
    private val context: Context,
    private val adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXInterstitialAdapter() {

    /**
     * Set only inside the create callback, so it stays null until Moloco has created the ad.
     */
    private var interstitialAd: InterstitialAd? = null
    private var showListener: InterstitialAdListener? = null

    override fun isAdReady(): Boolean {
        // The == true comparison makes a null ad count as not ready.
        return interstitialAd?.isLoaded == true
    }

    override fun load(params: CloudXAdapterLoadParams) {
        
        // Fails early, before any Moloco call, and reports through the listener rather than
        // throwing.
        if (!Moloco.isInitialized()) {
            logger.e("Moloco SDK not initialized")
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(message = "Moloco SDK not initialized"))
            return
        }

        val placementId = serverExtras.getMolocoPlacementId()
        // An empty ID is treated the same as a missing one.
        if (placementId.isNullOrEmpty()) {
            logger.e("Moloco placement ID is null or empty")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(message = "Moloco placement ID is null or empty"))
            return
        }
        
        logger.d("Loading interstitial ad for Moloco placement: $placementId")
        
        // Create Moloco Interstitial
        Moloco.createInterstitial(
            getMolocoMediationInfo(),
            placementId,
            null
        ) { createdAd, createError ->
            if (createdAd == null) {
                // Falls back to a generic internal error when Moloco returns neither an ad nor an
                // error.
                val error = createError?.toCloudXError() ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(message = "Moloco failed to create interstitial")
                logger.e("Interstitial ad create failed for Moloco placement $placementId: ${error.message}")
                listener?.onAdError(error)
                return@createInterstitial
            }
            
            // Stored before loading starts, so isAdReady can be polled during the load and returns
            // false until isLoaded turns true.
            interstitialAd = createdAd
            
            // Load the interstitial ad; the same listener is later used for showing
            val adListener = InterstitialAdListener(placementId)
            showListener = adListener
            createdAd.load(adm, adListener)
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        // Read again here only for logging, because show works from the stored ad.
        val placementId = serverExtras.getMolocoPlacementId()
        logger.d("Attempting to show interstitial ad for Moloco placement: $placementId")
        
        // Copies the fields into locals so the null checks and smart casts hold against a
        // concurrent destroy.
        val interstitialAd = this.interstitialAd
        val showListener = this.showListener
        if (interstitialAd != null && interstitialAd.isLoaded && showListener != null) {
            logger.d("Showing interstitial ad for Moloco placement: $placementId")
            interstitialAd.show(showListener)
        } else {
            logger.w("Interstitial ad not ready to show for Moloco placement: $placementId")
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(message = "Interstitial ad is not loaded or ready to play"))
        }
    }

    override fun destroy() {
        val placementId = serverExtras.getMolocoPlacementId()
        logger.d("Destroying interstitial ad for Moloco placement: $placementId")
        
        interstitialAd?.destroy()
        interstitialAd = null
        showListener = null
        // With the listener cleared, late Moloco callbacks become no-ops through the safe calls.
        listener = null
    }

    private inner class InterstitialAdListener(private val placementId: String) : AdLoad.Listener, InterstitialAdShowListener {
        
        override fun onAdLoadSuccess(molocoAd: MolocoAd) {
            logger.d("Interstitial ad loaded for Moloco placement: $placementId")
            listener?.onAdLoaded()
        }
        
        override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
            logger.e("Interstitial ad load failed for Moloco placement $placementId: ${molocoAdError.description}")
            listener?.onAdError(molocoAdError.toCloudXError())
        }
        
        override fun onAdShowSuccess(molocoAd: MolocoAd) {
            logger.d("Interstitial ad displayed for Moloco placement: $placementId")
            // A successful show is reported as both displayed and an impression, in that order.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }
        
        override fun onAdShowFailed(molocoAdError: MolocoAdError) {
            logger.e("Interstitial ad show failed for Moloco placement $placementId: ${molocoAdError.description}")
            listener?.onAdError(molocoAdError.toCloudXError(true))
        }
        
        override fun onAdClicked(molocoAd: MolocoAd) {
            logger.d("Interstitial ad clicked for Moloco placement: $placementId")
            listener?.onAdClicked()
        }
        
        override fun onAdHidden(molocoAd: MolocoAd) {
            logger.d("Interstitial ad hidden for Moloco placement: $placementId")
            listener?.onAdHidden()
        }
    }
}
