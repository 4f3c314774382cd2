/*
 * Adapts a loaded Meta native ad to the CloudX native ad interface. Text, icon, expiry and video
 * details are read from the Meta ad and media view on every access, so they follow the ad's
 * current state. The media and options views are the same instances given at construction, and the
 * media view is also the one registered for interaction.
 */
package io.cloudx.adapter.meta

import android.view.View
import android.view.ViewGroup
import androidx.annotation.VisibleForTesting
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage

/**
 * Wraps a Meta Audience Network [NativeAd] (and its associated [MediaView]/[AdOptionsView])
 * as a [CloudXNativeAd].
 */
@VisibleForTesting
internal class MetaCloudXNativeAd(
    private val metaNativeAd: NativeAd,
    private val metaMediaView: MediaView,
    private val metaAdOptionsView: AdOptionsView,
    private val logger: CloudXLogger,
) : CloudXNativeAd {

    override val title: String?
        get() = metaNativeAd.adHeadline

    override val body: String?
        get() = metaNativeAd.adBodyText

    override val advertiser: String?
        get() = metaNativeAd.advertiserName

    override val callToAction: String?
        get() = metaNativeAd.adCallToAction

    // No star rating is taken from the Meta ad; stays null
    override var starRating: Double? = null
        private set

    /**
     * Null when the Meta ad has no preloaded icon drawable.
     */
    override val icon: CloudXNativeAdImage?
        get() = metaNativeAd.preloadedIconViewDrawable?.let { CloudXNativeAdImage(it) }

    /**
     * Never assigned in this class, so it is always null.
     */
    override var mainImage: CloudXNativeAdImage? = null
        private set

    // Registers the container and clickable views with the Meta ad.
    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        // Any exception from registration is logged and turned into false instead of propagating.
        return try {
            metaNativeAd.registerViewForInteraction(container, metaMediaView, clickableViews)
            true
        } catch (e: Exception) {
            logger.e("prepareForInteraction failed", e)
            false
        }
    }

    override val isExpired: Boolean
        get() = metaNativeAd.isAdInvalidated

    override val isVideoContent: Boolean
        get() = metaMediaView.isVideoContent

    override val videoDuration: Double
        get() {
            val durationMs = metaMediaView.videoDuration
            // The duration is treated as milliseconds, so 15000 gives 15.0 seconds, and zero or
            // negative gives 0.0.
            return if (durationMs > 0) durationMs / 1000.0 else 0.0
        }

    override val mediaContentAspectRatio: Float
        get() {
            val height = metaMediaView.mediaHeight
            // Width over height, so 1280 by 720 gives about 1.78. A zero height returns 0 instead
            // of dividing.
            return if (height > 0) {
                metaMediaView.mediaWidth.toFloat() / height.toFloat()
            } else {
                0f
            }
        }

    override val mediaView: View
        get() = metaMediaView

    override val optionsView: View
        get() = metaAdOptionsView
}
