/*
 * Verve banner and MREC adapter: renders the bid markup in a HyBid ad view and reports it loaded
 * with that view; the impression comes once the view is on screen.
 */
package adapters

import android.content.Context
import io.cloudx.adapter.verve.Initializer
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import net.pubnative.lite.sdk.HyBidAdListener
import net.pubnative.lite.sdk.HyBidAdView
import net.pubnative.lite.sdk.HyBidError

/**
 * The listener is nullable and cleared by destroy, so callbacks from the ad library that arrive
 * afterwards are dropped.
 */
class VerveAdViewAdapter(
    private val context: Context,
    private val adm: String,
    private val adSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXAdViewAdapter() {
    private var adView: HyBidAdView? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // Without initialization, the error goes to the listener and no view is created.
        if (!Initializer.isInitialized()) {
            listener?.onAdError(VerveUtils.notInitialized())
            return
        }
        logger.d("Loading $adSize Verve ad view")
        // Kept in adView so destroy can reach the view the markup was loaded into.
        val view = HyBidAdView(context).also { adView = it }
        view.load(adm, object : HyBidAdListener {
            override fun onAdLoaded() {
                logger.d("Verve ad view loaded")
                // Hands the SDK the same view the markup was loaded into.
                listener?.onAdLoaded(view)
            }

            override fun onAdLoadFailed(error: HyBidError) {
                logger.e("Verve ad view failed to load: ${error.message}")
                listener?.onAdError(VerveUtils.toCloudXError(error))
            }

            override fun onAdImpression() {
                // Each impression is reported as displayed, then as impression, in that order.
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onAdClick() {
                listener?.onAdClicked()
            }
        })
    }

    override fun destroy() {
        // Destroys the view and clears both references; calling destroy again only makes safe
        // calls on null.
        adView?.destroy()
        adView = null
        listener = null
    }
}
