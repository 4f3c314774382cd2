/*
 * Adapts a Moloco native ad and its asset bundle to the CloudX native-ad interface. Text, image,
 * media and rating fields are read from the assets on every access rather than copied once. Clicks
 * and the impression are routed back to the Moloco ad only after the host calls
 * prepareForInteraction.
 */
package io.cloudx.adapter.moloco

import android.view.View
import android.view.ViewGroup

import com.moloco.sdk.publisher.NativeAd

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage

/**
 * CloudX wrapper for Moloco native ad
 */
internal class MolocoCloudXNativeAd(
    private val molocoNativeAd: NativeAd,
    private val assets: NativeAd.Assets,
    private val logger: CloudXLogger,
) : CloudXNativeAd {

    override val title: String?
        get() = assets.title

    override val body: String?
        get() = assets.description

    override val callToAction: String?
        get() = assets.callToActionText

    override val advertiser: String?
        get() = assets.sponsorText

    /**
     * A missing URI gives a null image, and each read builds a new wrapper object.
     */
    override val icon: CloudXNativeAdImage?
        get() = assets.iconUri?.let {
            CloudXNativeAdImage(url = it)
        }

    override val mainImage: CloudXNativeAdImage?
        get() = assets.mainImageUri?.let {
            CloudXNativeAdImage(url = it)
        }

    override var mediaContentAspectRatio: Float = 0f
        private set

    override val mediaView: View?
        get() = assets.mediaView

    override val optionsView: View?
        get() = null

    /**
     * The rating is widened to Double only when present, so a missing rating stays null.
     */
    override val starRating: Double?
        get() = assets.rating?.toDouble()

    override var isExpired: Boolean = false
        private set

    /**
     * Each given view has any earlier click listener replaced. The impression is reported as soon
     * as this runs, not when the views become visible.
     */
    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        return try {
            // Set up click listeners for all clickable views
            clickableViews.forEach { view ->
                view.setOnClickListener {
                    molocoNativeAd.handleGeneralAdClick()
                }
            }
            
            // Handle impression when ad is shown
            molocoNativeAd.handleImpression()
            
            true
        } catch (e: Exception) {
            logger.e("prepareForInteraction failed", e)
            false
        }
    }
}
