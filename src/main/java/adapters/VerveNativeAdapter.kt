/*
 * Verve native adapter: loads the bid markup as a HyBid native ad and hands the SDK a CloudX
 * native ad over its assets; impression and clicks follow once the SDK binds the views.
 */
package adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.cloudx.adapter.verve.Initializer
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import net.pubnative.lite.sdk.HyBidAdListener
import net.pubnative.lite.sdk.HyBidError
import net.pubnative.lite.sdk.HyBidNativeAd

/**
 * Keeps the native ad and the views it tracks, so destroy can stop tracking exactly those views.
 */
class VerveNativeAdapter(
    private val context: Context,
    private val adm: String,
    private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXNativeAdAdapter() {
    /**
     * Empty until prepareForInteraction runs, then replaced on each call.
     */
    private var tracked: List<View> = emptyList()
    private var ad: HyBidNativeAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        if (!Initializer.isInitialized()) {
            listener?.onAdError(VerveUtils.notInitialized())
            return
        }
        logger.d("Loading Verve native ad")
        // lateinit lets the listener refer to the ad it is passed to; it is read only in
        // onAdLoaded, after the assignment below.
        lateinit var nativeAd: HyBidNativeAd
        nativeAd = HyBidNativeAd(object : HyBidAdListener {
            // The SDK receives a wrapper that reads its assets from this ad.
            override fun onAdLoaded() { listener?.onNativeAdLoaded(VerveCloudXNativeAd(nativeAd)) }
            override fun onAdLoadFailed(error: HyBidError) { listener?.onAdError(VerveUtils.toCloudXError(error)) }
            override fun onAdImpression() { listener?.onAdImpression() }
            override fun onAdClick() { listener?.onAdClicked() }
        })
        ad = nativeAd
        nativeAd.load(adm)
    }

    override fun destroy() {
        // Stops tracking the last prepared views, or an empty list if none were prepared.
        ad?.stopTracking(tracked)
        ad = null
        listener = null
    }

    /**
     * Inner, so isExpired reads the adapter's ad field and turns true once destroy clears it.
     * Advertiser, media and options views are always null, and the aspect ratio is 0.
     */
    private inner class VerveCloudXNativeAd(private val nativeAd: HyBidNativeAd) : CloudXNativeAd {
        override val title get() = nativeAd.title
        override val body get() = nativeAd.body
        override val advertiser: String? get() = null
        override val callToAction get() = nativeAd.callToAction
        override val starRating get() = nativeAd.rating
        /**
         * Images carry only a URL; null when the ad gives none.
         */
        override val icon get() = nativeAd.iconUrl?.let { CloudXNativeAdImage(url = it) }
        override val mainImage get() = nativeAd.bannerUrl?.let { CloudXNativeAdImage(url = it) }
        override val mediaView: View? get() = null
        override val optionsView: View? get() = null
        override val mediaContentAspectRatio = 0f
        override val isExpired get() = ad == null

        override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
            // Records the views for destroy before tracking starts; the method always returns
            // true.
            tracked = clickableViews
            nativeAd.startTracking(clickableViews)
            return true
        }
    }
}
