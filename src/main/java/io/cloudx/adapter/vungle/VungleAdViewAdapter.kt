/*
 * Wraps a Vungle banner view so CloudX can use it as an ad view adapter. load first checks that
 * the Vungle SDK is initialized and that the server extras hold a placement ID. It then maps the
 * CloudX size to a Vungle size, builds a VungleBannerView with a listener and loads it with the
 * adm markup. The listener turns Vungle callbacks into CloudX listener calls and passes the view
 * itself to onAdLoaded. destroy detaches the listener, finishes the ad and drops both references.
 */
package io.cloudx.adapter.vungle

import android.content.Context
import android.os.Bundle

import com.vungle.ads.BannerAdListener
import com.vungle.ads.BaseAd
import com.vungle.ads.VungleAdSize
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleBannerView
import com.vungle.ads.VungleError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.toCloudXError

/**
 * CloudX AdViewAdapter for Vungle banner ads.
 */
internal class VungleAdViewAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXAdViewAdapter() {

    /**
     * Set only by load and cleared by destroy; the load listener reads this field when its
     * callback fires to hand the view to CloudX.
     */
    private var bannerView: VungleBannerView? = null

    /**
     * Destroys the current banner ad.
     */
    override fun destroy() {
        // The placement ID is read here only for the log line; the teardown below does not depend
        // on it being present.
        val vunglePlacementId = serverExtras.getVunglePlacementId()
        logger.d("Destroying banner ad for Vungle placement: $vunglePlacementId")

        // The Vungle listener is cleared before finishAd because the object from createAdListener
        // keeps its own captured copy of the CloudX listener, so nulling the listener field below
        // would not by itself cut that copy off from the view.
        bannerView?.apply {
            adListener = null
            finishAd()
        }
        bannerView = null
        listener = null
    }

    /**
     * Loads a banner ad.
     * @param params Parameters for loading the ad.
     */
    override fun load(params: CloudXAdapterLoadParams) {
        // The initialization check runs before the placement check, so an uninitialized SDK
        // reports ADAPTER_NOT_INITIALIZED even when the placement ID is also missing; both
        // failures return before any view is created.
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

        logger.d("Loading banner ad for Vungle placement: $vunglePlacementId")

        // Map the CloudX ad view size to a Vungle banner size
        val vungleAdSize = when (adViewSize) {
            // standard maps to BANNER and MREC maps to MREC; any other CloudX size falls back to
            // BANNER, so it is loaded as a standard banner instead of being rejected.
            CloudXAdViewSize.standard -> VungleAdSize.BANNER
            CloudXAdViewSize.MREC -> VungleAdSize.MREC
            else -> VungleAdSize.BANNER // Default fallback
        }

        // Create banner ad
        bannerView = VungleBannerView(context, vunglePlacementId, vungleAdSize).apply {
            // The CloudX listener is passed by its current value, so the Vungle callbacks keep
            // calling that same instance however the field changes later.
            adListener = createAdListener(vunglePlacementId, listener)
        }

        logger.d("Starting to load banner ad for Vungle placement: $vunglePlacementId")
        // Vungle loads the bid markup in adm, and the result comes back through onAdLoaded or
        // onAdFailedToLoad on the listener set above.
        bannerView?.load(adm)
    }

    /**
     * Creates an ad listener for Vungle banner ads.
     * @param vunglePlacementId Vungle placement ID.
     * @param adListener CloudX listener for ad events.
     * @return Banner ad listener instance.
     */
    private fun createAdListener(
        vunglePlacementId: String,
        adListener: CloudXAdViewAdapterListener?,
    ) = object : BannerAdListener {

        // Start and leave-application events are only logged, and CloudX is not told about them.
        override fun onAdStart(baseAd: BaseAd) {
            logger.d("Banner ad started for Vungle placement: $vunglePlacementId")
        }

        // One Vungle impression produces two CloudX calls, onAdDisplayed and then onAdImpression,
        // in that order.
        override fun onAdImpression(baseAd: BaseAd) {
            logger.d("Banner ad impression logged for Vungle placement: $vunglePlacementId")
            adListener?.onAdDisplayed()
            adListener?.onAdImpression()
        }

        override fun onAdEnd(baseAd: BaseAd) {
            logger.d("Banner ad ended for Vungle placement: $vunglePlacementId")
            adListener?.onAdHidden()
        }

        override fun onAdClicked(baseAd: BaseAd) {
            logger.d("Banner ad clicked for Vungle placement: $vunglePlacementId")
            adListener?.onAdClicked()
        }

        override fun onAdLeftApplication(baseAd: BaseAd) {
            logger.d("Banner ad left application for Vungle placement: $vunglePlacementId")
        }

        override fun onAdLoaded(baseAd: BaseAd) {
            logger.d("Banner ad loaded for Vungle placement: $vunglePlacementId")
            // The view is read from the field when the callback fires, not captured when the
            // listener was made; if the field is null by then, ADAPTER_INVALID_LOAD_STATE is
            // reported instead of a load.
            val loadedBannerView = bannerView
            if (loadedBannerView != null) {
                // Try centering the ad within the container
                loadedBannerView.setGravity(android.view.Gravity.CENTER)
                adListener?.onAdLoaded(loadedBannerView)
                return
            }
            val errorMessage = "Vungle onAdLoaded fired but bannerView was null (placement: $vunglePlacementId)"
            logger.e(errorMessage)
            adListener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE.toCloudXError(errorMessage)
            )
        }

        override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
            logger.e("Banner ad failed to load for Vungle placement $vunglePlacementId with error: ${adError.errorMessage} (${adError.code})")
            adListener?.onAdError(adError.convertToCloudXError())
        }

        override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
            logger.e("Banner ad failed to play for Vungle placement $vunglePlacementId with error: ${adError.errorMessage} (${adError.code})")
            // Play failures pass true to the conversion, while load failures in onAdFailedToLoad
            // use the default argument.
            adListener?.onAdError(adError.convertToCloudXError(true))
        }
    }
}
