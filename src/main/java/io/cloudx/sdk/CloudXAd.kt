/*
 * Describes an ad as the publisher sees it: its format, the ad record passed to listeners, the
 * reward data, and the native-ad asset model with the view the publisher lays out for it. A
 * CloudXAd can carry a CloudXNativeAd, whose assets belong in the slots of a CloudXNativeAdView.
 */
package io.cloudx.sdk

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

enum class CloudXAdFormat { BANNER, MREC, INTERSTITIAL, REWARDED, NATIVE }

/** A served (or failed) ad as the publisher sees it. */
interface CloudXAd {
    val adFormat: CloudXAdFormat
    val adUnitId: String
    val placement: String?
    val networkName: String
    val networkPlacement: String?
    val revenue: Double
    /**
     * Defaults to null, so an implementation without a realized revenue need not override it;
     * revenue above has no default and must always be given.
     */
    val realizedRevenueUsd: Double? get() = null
    /**
     * Defaults to null; an implementation overrides it to expose native assets.
     */
    val nativeAd: CloudXNativeAd? get() = null
    val adValues: Map<String, String>
}

/** The reward a rewarded ad unit grants. */
data class CloudXReward(val label: String, val amount: Int)

interface CloudXDestroyable {
    fun destroy()
}

/**
 * Both fields are optional, so an image may come as a drawable, as a URI, as both, or as neither.
 */
class CloudXNativeAdImage(val drawable: Drawable? = null, val url: Uri? = null)

interface CloudXNativeAd {
    val title: String?
    val body: String?
    val advertiser: String?
    val callToAction: String?
    val starRating: Double?
    val icon: CloudXNativeAdImage?
    val mainImage: CloudXNativeAdImage?
    val mediaView: View?
    val optionsView: View?
    val mediaContentAspectRatio: Float
    val isExpired: Boolean
    val isVideoContent: Boolean get() = false
    val videoDuration: Double get() = 0.0
    fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean
}

/** The publisher's layout for a native ad: the SDK fills the views it is given. */
open class CloudXNativeAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    /**
     * Each slot starts null; the publisher assigns only the views its layout has.
     */
    var titleView: TextView? = null
    var bodyView: TextView? = null
    var advertiserView: TextView? = null
    var callToActionView: View? = null
    var iconView: ImageView? = null
    var mediaContentViewGroup: ViewGroup? = null
    var optionsContentViewGroup: ViewGroup? = null
    var starRatingContentViewGroup: ViewGroup? = null
}
