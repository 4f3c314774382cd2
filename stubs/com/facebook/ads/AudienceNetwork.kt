// Stand-in for the current audience network SDK (com.facebook.ads): init, bidder token, privacy
// settings, the native ad with its media and options views, and the rewarded interstitial, written
// from the calls of the CloudX Meta adapter. Init succeeds; ads load (posted on the main looper) for
// the placement given, with the assets of the bid markup, and fail for an empty placement; a show
// reports its events in the order the listener expects.
package com.facebook.ads

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import org.json.JSONObject
import java.util.UUID

private val main = Handler(Looper.getMainLooper())

object AudienceNetworkAds {
    @Volatile private var initialized = false

    fun interface InitListener { fun onInitialized(success: Boolean, message: String) }

    @JvmStatic fun isInitialized(context: Context): Boolean = initialized

    @JvmStatic fun initialize(context: Context, listener: InitListener) {
        initialized = true
        listener.onInitialized(true, "Initialized")
    }
}

object BidderTokenProvider {
    /**
     * The token here is the package name joined to a random UUID. The real provider returns an
     * opaque token produced by the SDK.
     */
    @JvmStatic fun getBidderToken(context: Context): String? =
        if (AudienceNetworkAds.isInitialized(context)) "${context.packageName}:${UUID.randomUUID()}" else null
}

object AdSettings {
    @Volatile var dataProcessingOptions: Array<String> = emptyArray()
        private set

    @JvmStatic fun setDataProcessingOptions(options: Array<String>) { dataProcessingOptions = options }
}

/** A native ad whose assets are the fields of the JSON bid markup. */
class NativeAd(context: Context, placementId: String, options: NativeOptions) :
    NativeAdBase(context, placementId), Ad {

    class NativeOptions {
        fun setDisableFullScreen(value: Boolean) = this
        fun setUnMuteVolume(value: Boolean) = this
        fun setHideMediaControls(value: Boolean) = this
    }

    class LoadConfig internal constructor(val listener: NativeAdListener?, val iconSize: Pair<Int, Int>?, val bid: String?)

    class LoadConfigBuilder internal constructor() {
        private var listener: NativeAdListener? = null
        private var iconSize: Pair<Int, Int>? = null
        private var bid: String? = null
        fun withAdListener(listener: NativeAdListener) = apply { this.listener = listener }
        /**
         * The flag is ignored here. In the real builder it chooses which media are cached while
         * the ad loads.
         */
        fun withMediaCacheFlag(flag: MediaCacheFlag) = this
        fun withPreloadedIconView(width: Int, height: Int) = apply { iconSize = width to height }
        fun withBid(bid: String) = apply { this.bid = bid }
        fun build() = LoadConfig(listener, iconSize, bid)
    }

    var adHeadline: String? = null; private set
    var adBodyText: String? = null; private set
    var advertiserName: String? = null; private set
    var adCallToAction: String? = null; private set
    var preloadedIconViewDrawable: Drawable? = null; private set
    var isAdInvalidated = false; private set
    private var listener: NativeAdListener? = null
    private var registered: List<View> = emptyList()

    fun buildLoadAdConfig() = LoadConfigBuilder()

    fun loadAd(config: LoadConfig) {
        listener = config.listener
        loadAd()
        main.post {
            if (!isAdLoaded) {
                listener?.onError(this, AdError(AdError.NO_FILL_ERROR_CODE, "No fill for empty placement"))
                return@post
            }
            val json = config.bid?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
            adHeadline = json.optString("title").ifEmpty { null }
            adBodyText = json.optString("description").ifEmpty { null }
            advertiserName = json.optString("sponsor").ifEmpty { null }
            adCallToAction = json.optString("cta").ifEmpty { null }
            preloadedIconViewDrawable = config.iconSize?.takeIf { json.has("icon") }?.let { (w, h) ->
                ColorDrawable(Color.GRAY).apply { setBounds(0, 0, w, h) }
            }
            listener?.onAdLoaded(this)
            listener?.onMediaDownloaded(this)
        }
    }

    fun registerViewForInteraction(container: View, mediaView: MediaView, clickableViews: List<View>) {
        registered = clickableViews
        clickableViews.forEach { it.setOnClickListener { listener?.onAdClicked(this) } }
        // The impression is posted at once. The real SDK logs an impression only once the
        // registered view is shown on screen.
        main.post { listener?.onLoggingImpression(this) }
    }

    fun unregisterView() {
        registered.forEach { it.setOnClickListener(null) }
        registered = emptyList()
    }

    fun destroy() {
        isAdInvalidated = true
        listener = null
    }
}

/** The view that shows a native ad's main image or video; the stand-in has no video. */
class MediaView(context: Context) : View(context) {
    private var listener: MediaViewListener? = null
    fun setListener(listener: MediaViewListener?) { this.listener = listener }
    val isVideoContent: Boolean get() = false
    val videoDuration: Int get() = 0
    val mediaWidth: Int get() = width
    val mediaHeight: Int get() = height
}

/** The AdChoices control of a native ad: a tap hides the ad and reports it closed. */
class AdOptionsView(context: Context, nativeAd: NativeAdBase, layout: NativeAdLayout?) : View(context) {
    fun interface OnAdClosedListener { fun onAdClosed() }

    private var closedListener: OnAdClosedListener? = null

    init { setOnClickListener { closedListener?.onAdClosed() } }

    fun setOnAdClosedListener(listener: OnAdClosedListener?) { closedListener = listener }
}

/** A rewarded interstitial loaded from a bid: one show per load. */
class RewardedInterstitialAd(context: Context, private val placementId: String) : Ad {
    class LoadConfig internal constructor(val listener: RewardedInterstitialAdExtendedListener?, val bid: String?)

    class LoadConfigBuilder internal constructor() {
        private var listener: RewardedInterstitialAdExtendedListener? = null
        private var bid: String? = null
        fun withAdListener(listener: RewardedInterstitialAdExtendedListener) = apply { this.listener = listener }
        fun withBid(bid: String) = apply { this.bid = bid }
        fun build() = LoadConfig(listener, bid)
    }

    private var listener: RewardedInterstitialAdExtendedListener? = null
    var isAdLoaded = false; private set
    var isAdInvalidated = false; private set

    fun buildLoadAdConfig() = LoadConfigBuilder()

    fun loadAd(config: LoadConfig) {
        listener = config.listener
        main.post {
            if (placementId.isEmpty() || config.bid.isNullOrEmpty()) {
                listener?.onError(this, AdError(AdError.NO_FILL_ERROR_CODE, "No fill"))
            } else {
                isAdLoaded = true
                listener?.onAdLoaded(this)
            }
        }
    }

    fun show(): Boolean {
        val l = listener
        if (!isAdLoaded || l == null) return false
        isAdLoaded = false
        // Every event, including a click, is posted at once in this fixed order. In the real SDK
        // these events follow the full-screen ad and what the user does, and a click happens only
        // on a tap.
        main.post {
            l.onLoggingImpression(this)
            l.onRewardedInterstitialCompleted()
            l.onAdClicked(this)
            l.onRewardedInterstitialClosed()
            l.onRewardedInterstitialActivityDestroyed()
        }
        return true
    }

    fun destroy() {
        isAdInvalidated = true
        listener = null
    }
}
