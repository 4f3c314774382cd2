/*
 * Wraps a Vungle InterstitialAd so CloudX can use it as an interstitial adapter. load checks SDK
 * initialization and the placement ID from the server extras, then creates the ad with a default
 * AdConfig and a listener and loads the adm markup. The listener forwards Vungle events to the
 * CloudX listener captured at load time. isAdReady and show both depend on canPlayAd, so a
 * successful load has to come before show. destroy detaches the listener and drops the references.
 */
package io.cloudx.adapter.vungle

import android.content.Context
import android.os.Bundle

import com.vungle.ads.AdConfig
import com.vungle.ads.BaseAd
import com.vungle.ads.InterstitialAd
import com.vungle.ads.InterstitialAdListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * CloudX InterstitialAdapter for Vungle interstitial ads.
 */
internal class VungleInterstitialAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXInterstitialAdapter() {

    /**
     * Null before load and after destroy; isAdReady and show both treat null as not ready.
     */
    private var interstitialAd: InterstitialAd? = null

    /**
     * Destroys the current ad instance.
     */
    override fun destroy() {
        val vunglePlacementId = serverExtras.getVunglePlacementId()
        logger.d("Destroying interstitial ad for Vungle placement: $vunglePlacementId")
        // Clearing the Vungle listener first detaches the object from createAdListener, which
        // keeps its own reference to the CloudX listener captured at load; nulling the listener
        // field alone would leave that reference reachable from the ad.
        interstitialAd?.adListener = null
        interstitialAd = null
        listener = null
    }

    /**
     * Checks if the ad is ready to be shown.
     * @return True if the ad is ready, false otherwise.
     */
    override fun isAdReady(): Boolean = interstitialAd?.canPlayAd() == true

    /**
     * Loads an interstitial ad.
     * @param params Parameters for loading the ad.
     */
    override fun load(params: CloudXAdapterLoadParams) {
        // The initialization check runs before the placement check, so an uninitialized SDK
        // reports ADAPTER_NOT_INITIALIZED even if the placement ID is also missing; either failure
        // returns before any ad is created.
        if (!VungleAds.isInitialized()) {
            logger.e("Vungle SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Vungle SDK not initialized")
            )
            return
        }

        val vunglePlacementId = serverExtras.getVunglePlacementId()
        // A missing key and an empty string are both rejected with ADAPTER_INVALID_SERVER_EXTRAS.
        if (vunglePlacementId.isNullOrEmpty()) {
            logger.e("Vungle placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Vungle placement ID is null or empty")
            )
            return
        }

        logger.d("Loading interstitial ad for Vungle placement: $vunglePlacementId")

        // A default AdConfig is used, and nothing from params or the server extras is applied to
        // it.
        val adConfig = AdConfig()

        // Create interstitial ad
        interstitialAd = InterstitialAd(context, vunglePlacementId, adConfig).apply {
            adListener = createAdListener(vunglePlacementId, listener)
        }

        // The result comes back through onAdLoaded or onAdFailedToLoad; onAdLoaded reports success
        // to CloudX without passing the ad object.
        interstitialAd?.load(adm)
    }

    /**
     * Creates an ad listener for Vungle interstitial ads.
     * @param vunglePlacementId Vungle placement ID.
     * @param adListener CloudX listener for ad events.
     * @return Interstitial ad listener instance.
     */
    private fun createAdListener(vunglePlacementId: String, adListener: CloudXInterstitialAdapterListener?) = object : InterstitialAdListener {

        override fun onAdClicked(baseAd: BaseAd) {
            logger.d("Interstitial ad clicked for Vungle placement: $vunglePlacementId")
            adListener?.onAdClicked()
        }

        // The end of Vungle playback is reported to CloudX as the ad being hidden.
        override fun onAdEnd(baseAd: BaseAd) {
            logger.d("Interstitial ad hidden for Vungle placement: $vunglePlacementId")
            adListener?.onAdHidden()
        }

        // Start and leave-application events are only logged, and CloudX is not told about them.
        override fun onAdStart(baseAd: BaseAd) {
            logger.d("Interstitial ad started for Vungle placement: $vunglePlacementId")
        }

        // One Vungle impression produces two CloudX calls, onAdDisplayed and then onAdImpression,
        // in that order.
        override fun onAdImpression(baseAd: BaseAd) {
            logger.d("Interstitial ad impression logged for Vungle placement: $vunglePlacementId")
            adListener?.onAdDisplayed()
            adListener?.onAdImpression()
        }

        override fun onAdLeftApplication(baseAd: BaseAd) {
            logger.d("Interstitial ad left application for Vungle placement: $vunglePlacementId")
        }

        override fun onAdLoaded(baseAd: BaseAd) {
            logger.d("Interstitial ad loaded successfully for Vungle placement: $vunglePlacementId")
            adListener?.onAdLoaded()
        }

        override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
            logger.e("Interstitial ad failed to load for Vungle placement $vunglePlacementId with error: ${adError.errorMessage} (${adError.code})")
            adListener?.onAdError(adError.convertToCloudXError())
        }

        override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
            logger.e("Interstitial ad failed to play for Vungle placement $vunglePlacementId with error: ${adError.errorMessage} (${adError.code})")
            // Play failures pass true to the conversion, while load failures in onAdFailedToLoad
            // use the default argument.
            adListener?.onAdError(adError.convertToCloudXError(true))
        }
    }

    /**
     * Shows the loaded interstitial ad.
     * @param params Parameters for showing the ad.
     */
    override fun show(params: CloudXAdapterShowParams) {
        val vunglePlacementId = serverExtras.getVunglePlacementId()
        logger.d("Attempting to show interstitial ad for Vungle placement: $vunglePlacementId")

        // canPlayAd is checked again at show time instead of relying on an earlier isAdReady
        // result. When the ad is null, for example before load or after destroy, the comparison
        // with true fails and ADAPTER_AD_NOT_READY is reported.
        if (interstitialAd?.canPlayAd() == true) {
            logger.d("Showing interstitial ad for Vungle placement: $vunglePlacementId")
            // The ad plays in the activity from the show params, and later events arrive through
            // the listener set in load.
            interstitialAd?.play(params.activity)
        } else {
            logger.w("Interstitial ad not ready to show for Vungle placement: $vunglePlacementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Interstitial ad is not loaded or ready to play")
            )
        }
    }
}
