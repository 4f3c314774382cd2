// Stand-in for the Moloco publisher SDK (com.moloco.sdk.publisher), written from the calls of the
// CloudX Moloco adapter: init succeeds with an app key; ads load (posted on the main looper) from
// the bid markup and fail on an empty one; a show reports display, click and close in order.
package com.moloco.sdk.publisher

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import com.moloco.sdk.publisher.init.MolocoInitParams
import org.json.JSONObject
import java.util.UUID

class MediationInfo(val name: String)

enum class Initialization { SUCCESS }

class MolocoInitStatus(val initialization: Initialization, val description: String)

fun interface MolocoInitializationListener { fun onMolocoInitializationStatus(initStatus: MolocoInitStatus) }

fun interface MolocoBidTokenListener { fun onBidTokenResult(bidToken: String, error: MolocoAdError.ErrorType?) }

interface MolocoAd

class MolocoAdError(val errorType: ErrorType, val description: String) {
    enum class ErrorType(val errorCode: Int, val description: String) {
        SDK_INIT_ERROR(1000, "SDK init error"),
        AD_LOAD_FAILED_SDK_NOT_INIT(1001, "Ad load failed: SDK not initialized"),
        SDK_PERSISTENT_HTTP_REQUEST_FAILED_TO_INIT(1002, "Persistent HTTP request failed to init"),
        SDK_INVALID_CONFIGURATION(1003, "Invalid configuration"),
        AD_LOAD_FAILED(2000, "Ad load failed"),
        AD_LOAD_TIMEOUT_ERROR(2001, "Ad load timeout"),
        AD_LOAD_LIMIT_REACHED(2002, "Ad load limit reached"),
        AD_BID_PARSE_ERROR(2003, "Bid parse error"),
        AD_LOAD_WEBVIEW_FAILED(2004, "WebView failed"),
        AD_SIGNAL_COLLECTION_FAILED(2005, "Signal collection failed"),
        AD_SHOW_ERROR(3000, "Ad show error"),
        AD_SHOW_ERROR_ALREADY_DISPLAYING(3001, "Ad already displaying"),
        AD_SHOW_ERROR_NOT_LOADED(3002, "Ad not loaded"),
    }

    enum class AdCreateError(val errorCode: Int, val description: String) {
        SDK_INIT_FAILED(1, "SDK init failed"),
        UNABLE_TO_CREATE_AD(2, "Unable to create ad"),
        SDK_INIT_WAS_NOT_COMPLETED(3, "SDK init was not completed"),
    }
}

interface AdLoad {
    interface Listener {
        fun onAdLoadSuccess(molocoAd: MolocoAd)
        fun onAdLoadFailed(molocoAdError: MolocoAdError)
    }
}

interface BannerAdShowListener {
    fun onAdShowSuccess(molocoAd: MolocoAd)
    fun onAdShowFailed(molocoAdError: MolocoAdError)
    fun onAdClicked(molocoAd: MolocoAd)
    fun onAdHidden(molocoAd: MolocoAd)
}

interface InterstitialAdShowListener : BannerAdShowListener

interface RewardedInterstitialAdShowListener : InterstitialAdShowListener {
    fun onUserRewarded(molocoAd: MolocoAd)
    fun onRewardedVideoStarted(molocoAd: MolocoAd)
    fun onRewardedVideoCompleted(molocoAd: MolocoAd)
}

private val main = Handler(Looper.getMainLooper())

/** Loads [adm] on the main looper: an empty markup fails, anything else loads. */
private fun loadMarkup(ad: MolocoAd, adm: String, listener: AdLoad.Listener, onLoaded: () -> Unit) = main.post {
    if (adm.isEmpty()) listener.onAdLoadFailed(MolocoAdError(MolocoAdError.ErrorType.AD_LOAD_FAILED, "Empty bid markup"))
    else { onLoaded(); listener.onAdLoadSuccess(ad) }
}

object Moloco {
    private var appContext: Context? = null
    private var appKey: String? = null

    @JvmStatic fun isInitialized(): Boolean = appContext != null

    fun initialize(params: MolocoInitParams, listener: MolocoInitializationListener) {
        appContext = params.context.applicationContext
        appKey = params.appKey
        // This stub reports success for any parameters, even an empty app key, and never fails.
        // The Moloco SDK can report a failed initialization.
        listener.onMolocoInitializationStatus(MolocoInitStatus(Initialization.SUCCESS, "Initialized for ${params.mediationInfo.name}"))
    }

    fun getBidToken(mediationInfo: MediationInfo, context: Context, listener: MolocoBidTokenListener) {
        if (!isInitialized()) listener.onBidTokenResult("", MolocoAdError.ErrorType.SDK_INIT_ERROR)
        else listener.onBidTokenResult("$appKey:${mediationInfo.name}:${UUID.randomUUID()}", null)
    }

    private fun <T> create(placementId: String, make: (Context) -> T, callback: (T?, MolocoAdError.AdCreateError?) -> Unit) {
        val context = appContext
        when {
            context == null -> callback(null, MolocoAdError.AdCreateError.SDK_INIT_WAS_NOT_COMPLETED)
            placementId.isEmpty() -> callback(null, MolocoAdError.AdCreateError.UNABLE_TO_CREATE_AD)
            else -> callback(make(context), null)
        }
    }

    fun createBanner(mediationInfo: MediationInfo, placementId: String, watermark: String?, callback: (Banner?, MolocoAdError.AdCreateError?) -> Unit) =
        create(placementId, ::Banner, callback)

    /**
     * This stub builds the same plain Banner view as createBanner and ignores the format. In the
     * Moloco SDK an MREC is a separate medium-rectangle ad size.
     */
    fun createMREC(mediationInfo: MediationInfo, placementId: String, watermark: String?, callback: (Banner?, MolocoAdError.AdCreateError?) -> Unit) =
        create(placementId, ::Banner, callback)

    fun createInterstitial(mediationInfo: MediationInfo, placementId: String, watermark: String?, callback: (InterstitialAd?, MolocoAdError.AdCreateError?) -> Unit) =
        create(placementId, { InterstitialAd() }, callback)

    fun createRewardedInterstitial(mediationInfo: MediationInfo, placementId: String, watermark: String?, callback: (RewardedInterstitialAd?, MolocoAdError.AdCreateError?) -> Unit) =
        create(placementId, { RewardedInterstitialAd() }, callback)

    fun createNativeAd(mediationInfo: MediationInfo, placementId: String, watermark: String?, callback: (NativeAd?, MolocoAdError.AdCreateError?) -> Unit) =
        create(placementId, { NativeAd(it) }, callback)
}

/** A banner view: shown once loaded and attached to a window; a tap is a click. */
class Banner(context: Context) : View(context), MolocoAd {
    private var showListener: BannerAdShowListener? = null
    private var loaded = false

    init { setOnClickListener { showListener?.onAdClicked(this) } }

    fun setAdShowListener(listener: BannerAdShowListener?) { showListener = listener }

    fun load(adm: String, listener: AdLoad.Listener) = loadMarkup(this, adm, listener) {
        loaded = true
        if (isAttachedToWindow) showListener?.onAdShowSuccess(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded) showListener?.onAdShowSuccess(this)
    }

    fun destroy() { loaded = false; showListener = null }
}

/** A full-screen ad: one show per load. */
abstract class FullscreenAd : MolocoAd {
    protected var loaded = false

    fun load(adm: String, listener: AdLoad.Listener) = loadMarkup(this, adm, listener) { loaded = true }

    protected fun play(listener: InterstitialAdShowListener, middle: () -> Unit) {
        if (!loaded) return listener.onAdShowFailed(MolocoAdError(MolocoAdError.ErrorType.AD_SHOW_ERROR_NOT_LOADED, "Not loaded"))
        loaded = false
        // Every callback fires in one posted run with nothing shown. The Moloco SDK reports a
        // click only when the user taps and hides the ad only when the user closes it.
        main.post { listener.onAdShowSuccess(this); middle(); listener.onAdClicked(this); listener.onAdHidden(this) }
    }

    fun destroy() { loaded = false }
}

class InterstitialAd : FullscreenAd() {
    val isLoaded: Boolean get() = loaded
    fun show(listener: InterstitialAdShowListener) = play(listener) {}
}

class RewardedInterstitialAd : FullscreenAd() {
    fun isLoaded(): Boolean = loaded
    fun show(listener: RewardedInterstitialAdShowListener) = play(listener) {
        // The reward arrives at once with no video played. The Moloco SDK grants it only after the
        // video is watched.
        listener.onRewardedVideoStarted(this); listener.onRewardedVideoCompleted(this); listener.onUserRewarded(this)
    }
}

/** A native ad whose assets are the fields of the JSON bid markup. */
class NativeAd(private val context: Context) : MolocoAd {
    interface InteractionListener { fun onImpressionHandled(); fun onGeneralClickHandled() }

    class Assets(json: JSONObject, context: Context) {
        val title: String? = json.optString("title").ifEmpty { null }
        val description: String? = json.optString("description").ifEmpty { null }
        val callToActionText: String? = json.optString("cta").ifEmpty { null }
        val sponsorText: String? = json.optString("sponsor").ifEmpty { null }
        val iconUri: Uri? = json.optString("icon").ifEmpty { null }?.let(Uri::parse)
        val mainImageUri: Uri? = json.optString("image").ifEmpty { null }?.let(Uri::parse)
        /**
         * This is always a blank view with no media in it, whatever the markup holds.
         */
        val mediaView: View? = View(context)
        val rating: Float? = if (json.has("rating")) json.optDouble("rating").toFloat() else null
    }

    private var interactionListener: InteractionListener? = null
    var assets: Assets? = null
        private set

    fun setInteractionListener(listener: InteractionListener?) { interactionListener = listener }

    fun load(adm: String, listener: AdLoad.Listener) = loadMarkup(this, adm, listener) {
        assets = runCatching { JSONObject(adm) }.getOrNull()?.let { Assets(it, context) }
    }

    fun handleImpression() { interactionListener?.onImpressionHandled() }
    fun handleGeneralAdClick() { interactionListener?.onGeneralClickHandled() }
    fun destroy() { assets = null; interactionListener = null }
}
