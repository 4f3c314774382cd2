/*
 * Verve interstitial adapter: loads the bid markup into a HyBid full-screen ad and shows it once.
 */
package adapters

import android.content.Context
import io.cloudx.adapter.verve.Initializer
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError
import net.pubnative.lite.sdk.HyBidAdListener
import net.pubnative.lite.sdk.HyBidError
import net.pubnative.lite.sdk.HyBidFullscreenAd

/**
 * Holds the full-screen ad between load and show; readiness is asked of the ad itself.
 */
class VerveInterstitialAdapter(
    private val context: Context,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXInterstitialAdapter() {
    private var ad: HyBidFullscreenAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // Without initialization, the error goes to the listener and no ad is made.
        if (!Initializer.isInitialized()) {
            listener?.onAdError(VerveUtils.notInitialized())
            return
        }
        logger.d("Loading Verve interstitial")
        ad = HyBidFullscreenAd(false, object : HyBidAdListener {
            override fun onAdLoaded() { listener?.onAdLoaded() }
            override fun onAdLoadFailed(error: HyBidError) { listener?.onAdError(VerveUtils.toCloudXError(error)) }
            // One library impression becomes displayed followed by impression.
            override fun onAdImpression() { listener?.onAdDisplayed(); listener?.onAdImpression() }
            override fun onAdClick() { listener?.onAdClicked() }
            // Dismissal is reported as hidden.
            override fun onAdDismissed() { listener?.onAdHidden() }
        }).also { it.load(adm) }
    }

    override fun show(params: CloudXAdapterShowParams) {
        // The local copy lets the null check and show act on the same snapshot of the field.
        val ad = ad
        // Show before load, after destroy, or before the ad is ready reports ADAPTER_AD_NOT_READY
        // instead of calling show.
        if (ad == null || !ad.isReady()) {
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Verve interstitial is not ready"))
            return
        }
        ad.show()
    }

    /**
     * False when no ad exists, as after destroy.
     */
    override fun isAdReady(): Boolean = ad?.isReady() == true

    override fun destroy() {
        ad?.destroy()
        ad = null
        // Clearing the listener drops any callbacks that arrive after destroy.
        listener = null
    }
}
