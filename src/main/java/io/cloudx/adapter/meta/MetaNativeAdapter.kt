/*
 * Loads a Meta native ad for the CloudX SDK and forwards Meta's callbacks to a CloudX listener.
 * load checks that Meta's native option class is present and that the placement ID is non-empty.
 * It then builds NativeOptions from boolean local extras, creates the NativeAd, and starts the
 * load, adding a bid when adm is given. On success the load callback wraps the stored ad, a
 * MediaView and an AdOptionsView into MetaCloudXNativeAd. Errors, clicks and impressions are
 * passed straight on. The nativeAd field is shared by load, the callbacks and destroy, and destroy
 * clears it together with the listener.
 */
package io.cloudx.adapter.meta

import android.content.Context
import android.os.Bundle

import androidx.annotation.VisibleForTesting

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.MediaViewListener
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdListener

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener

/**
 * A CloudX Native Ad Adapter implementation for Meta (Facebook Audience Network).
 * This adapter handles the loading and lifecycle management of Meta Native Ad instances
 * and reports their state back to the CloudX ad serving framework.
 */
@VisibleForTesting
internal class MetaNativeAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val localExtras: Map<String, Any>,
    private val adm: String?,
    private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger
) : CloudXNativeAdAdapter() {

    /**
     * Set in load before loadAd starts and read by onAdLoaded. It is null before load and after
     * destroy, so a load that finishes after destroy takes the internal-error branch instead of
     * producing an ad.
     */
    private var nativeAd: NativeAd? = null
    /**
     * Makes sure the AdChoices close is reported at most once for this adapter instance. Nothing
     * resets it, so a later load on the same instance never reports a close again.
     */
    private var closedFired = false

    companion object {
        // Native ad local extras keys
        private const val KEY_VIDEO_FULLSCREEN_DISABLED = "video_disable_fullscreen"
        private const val KEY_START_VIDEO_UNMUTED = "video_start_unmuted"
        private const val KEY_VIDEO_MEDIA_CONTROLS_HIDDEN = "video_hide_media_controls"

        /**
         * Converted to pixels in load by multiplying by the screen density and truncating. At
         * density 2.75 it becomes 110 px for both width and height.
         */
        private const val PRELOADED_ICON_SIZE_DP = 40

        /** Checks that the Meta SDK on the classpath provides the native ad option classes. */
        private fun verifyClassesAvailable(): Result<Class<*>> = runCatching {
            // Referencing the class literal throws if the Meta SDK lacks the class. runCatching
            // turns that into a failure, which load reports as an invalid configuration.
            NativeAd.NativeOptions::class.java
        }
    }

    /** Builds Meta's native ad options based on local extras. */
    private fun buildNativeOptions(): NativeAd.NativeOptions {
        // Each of the three extras can only switch an option on; leaving one out keeps Meta's
        // default for that setting.
        val options = NativeAd.NativeOptions()

        (localExtras[KEY_VIDEO_FULLSCREEN_DISABLED] as? Boolean)?.takeIf { it }?.let {
            options.setDisableFullScreen(true)
            logger.d("NativeOptions: disableFullScreen = true")
        }

        (localExtras[KEY_START_VIDEO_UNMUTED] as? Boolean)?.takeIf { it }?.let {
            options.setUnMuteVolume(true)
            logger.d("NativeOptions: unMuteVolume = true")
        }

        (localExtras[KEY_VIDEO_MEDIA_CONTROLS_HIDDEN] as? Boolean)?.takeIf { it }?.let {
            options.setHideMediaControls(true)
            logger.d("NativeOptions: hideMediaControls = true")
        }

        return options
    }

    private fun createAdListener(metaPlacementId: String): NativeAdListener {
        return object : NativeAdListener {

            override fun onAdLoaded(ad: Ad) {
                logger.d("Native ad loaded for Meta placement: $metaPlacementId")
                // The field can be null here if destroy ran while the load was still in flight;
                // the error then goes to a listener that destroy may already have cleared.
                val nativeAd = nativeAd ?: run {
                    listener?.onAdError(
                        CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Native ad reference lost after load")
                    )
                    return
                }

                // A fresh MediaView is built for each successful load, and its listener only logs
                // video events.
                val mediaView = MediaView(context)
                mediaView.setListener(createMediaViewListener(metaPlacementId))

                val adOptionsView = AdOptionsView(context, nativeAd, null)
                // The close callback sets the shared flag before notifying, so repeated AdChoices
                // closes produce a single onAdClosed.
                adOptionsView.setOnAdClosedListener {
                    // The user hid or reported the ad through AdChoices; reported as closed only once.
                    if (!closedFired) {
                        closedFired = true
                        logger.i("User completed AdChoices opt-out (reported/hid the ad)")
                        listener?.onAdClosed()
                    }
                }

                val cloudXAd = MetaCloudXNativeAd(nativeAd, mediaView, adOptionsView, logger)
                listener?.onNativeAdLoaded(cloudXAd)
            }

            override fun onError(ad: Ad, adError: AdError?) {
                logger.e("Native ad error for Meta placement $metaPlacementId: ${adError?.errorMessage} (${adError?.errorCode})")
                listener?.onAdError(adError.toCloudXError())
            }

            override fun onAdClicked(ad: Ad) {
                logger.d("Native ad clicked for Meta placement: $metaPlacementId")
                listener?.onAdClicked()
            }

            override fun onLoggingImpression(ad: Ad) {
                logger.d("Native ad impression for Meta placement: $metaPlacementId")
                listener?.onAdImpression()
            }

            override fun onMediaDownloaded(ad: Ad) {
                logger.d("Native ad media downloaded for Meta placement: $metaPlacementId")
            }
        }
    }

    private fun createMediaViewListener(placementId: String): MediaViewListener {
        return object : MediaViewListener {
            override fun onVolumeChange(mediaView: MediaView, volume: Float) {
                logger.d("MediaView volume change for $placementId: $volume")
            }

            override fun onPlay(mediaView: MediaView) {
                logger.d("MediaView video play for $placementId")
            }

            override fun onPause(mediaView: MediaView) {
                logger.d("MediaView video pause for $placementId")
            }

            override fun onComplete(mediaView: MediaView) {
                logger.d("MediaView video complete for $placementId")
            }

            override fun onEnterFullscreen(mediaView: MediaView) {
                logger.d("MediaView enter fullscreen for $placementId")
            }

            override fun onExitFullscreen(mediaView: MediaView) {
                logger.d("MediaView exit fullscreen for $placementId")
            }

            override fun onFullscreenBackground(mediaView: MediaView) {
                logger.d("MediaView fullscreen background for $placementId")
            }

            override fun onFullscreenForeground(mediaView: MediaView) {
                logger.d("MediaView fullscreen foreground for $placementId")
            }
        }
    }

    /**
     * unregisterView runs before destroy and both are null-safe, so destroy before any load only
     * logs. Clearing the listener means any Meta callback arriving afterwards is forwarded to no
     * one.
     */
    override fun destroy() {
        val metaPlacementId = getMetaPlacementId(serverExtras)
        logger.d("Destroying native ad for Meta placement: $metaPlacementId")

        nativeAd?.unregisterView()
        nativeAd?.destroy()
        nativeAd = null
        listener = null
    }

    override fun load(params: CloudXAdapterLoadParams) {
        // This check runs before a NativeAd is created, so a failed check leaves the nativeAd
        // field untouched.
        verifyClassesAvailable().onFailure {
            logger.e("Using a version of Meta SDK that does not support native ads")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toCloudXError(
                    "Using a version of Meta SDK that does not support native ads"
                )
            )
            return
        }

        val metaPlacementId = getMetaPlacementId(serverExtras)
        // Rejects both a null and an empty ID, but an ID made only of spaces still passes and goes
        // to Meta.
        if (metaPlacementId.isNullOrEmpty()) {
            logger.e("Meta placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Meta placement ID is null or empty")
            )
            return
        }

        logger.d("Loading native ad for Meta placement: $metaPlacementId")

        val nativeAdOptions = buildNativeOptions()
        val newNativeAd = NativeAd(context, metaPlacementId, nativeAdOptions)
        // Stored before loadAd so that onAdLoaded can find the ad and destroy can release it while
        // the load is pending.
        nativeAd = newNativeAd

        val iconSizePx = (PRELOADED_ICON_SIZE_DP * context.resources.displayMetrics.density).toInt()

        val loadConfigBuilder = newNativeAd.buildLoadAdConfig()
            .withAdListener(createAdListener(metaPlacementId))
            .withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL)
            .withPreloadedIconView(iconSizePx, iconSizePx)

        // A null, empty or whitespace-only adm loads by placement alone. Any other value is passed
        // to Meta as the bid payload.
        if (!adm.isNullOrBlank()) {
            loadConfigBuilder.withBid(adm)
        }

        newNativeAd.loadAd(loadConfigBuilder.build())
    }
}
