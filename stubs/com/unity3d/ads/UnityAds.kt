// Stand-in for the Unity Ads SDK (com.unity3d.ads), written from the calls of the CloudX Unity Ads
// adapter: init succeeds for a game ID; ads load from the bid markup (posted on the main looper) and
// fail for an empty one or before init; a show reports start, reward, click and completion in the
// order the listeners expect.
package com.unity3d.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import java.util.UUID

private val main = Handler(Looper.getMainLooper())

object UnityAds {
    @Volatile internal var appContext: Context? = null
        private set
    @Volatile var gameId: String? = null
        private set

    fun interface InitializationListener { fun onInitializationComplete(error: UnityAdsError?) }

    @JvmStatic fun isInitialized(): Boolean = gameId != null

    // The listener is called at once on the calling thread and testMode is ignored, while the real
    // Unity Ads SDK finishes initializing asynchronously and reports completion later.
    @JvmStatic fun initialize(context: Context, gameId: String, testMode: Boolean, listener: InitializationListener) {
        if (gameId.isEmpty()) return listener.onInitializationComplete(UnityAdsError(52001, "Invalid game ID"))
        appContext = context.applicationContext
        this.gameId = gameId
        listener.onInitializationComplete(null)
    }

    /** A bid token for the format; null before init. */
    @JvmStatic fun getToken(format: AdFormat): String? = gameId?.let { "$it:${format.name}:${UUID.randomUUID()}" }
}

class UnityAdsError(val code: Int, val message: String?)

enum class AdFormat { BANNER, INTERSTITIAL, REWARDED, UNSPECIFIED }

enum class ShowFinishState { COMPLETED }

class MediationInfo(name: String, version: String, adapterVersion: String)

class BannerSize(width: Int, height: Int)

fun interface LoadListener<T> { fun onAdLoaded(result: T?, error: UnityAdsError?) }

class LoadConfiguration private constructor(val placementId: String, val adMarkup: String?) {
    class Builder(private val placementId: String) {
        private var adMarkup: String? = null
        fun withAdMarkup(adMarkup: String) = apply { this.adMarkup = adMarkup }
        fun withMediationInfo(info: MediationInfo) = this
        fun build() = LoadConfiguration(placementId, adMarkup)
    }
}

class BannerConfiguration private constructor(val load: LoadConfiguration, val showListener: BannerShowListener) {
    class Builder(placementId: String, size: BannerSize, private val showListener: BannerShowListener) {
        private val load = LoadConfiguration.Builder(placementId)
        fun withAdMarkup(adMarkup: String) = apply { load.withAdMarkup(adMarkup) }
        fun withMediationInfo(info: MediationInfo) = apply { load.withMediationInfo(info) }
        fun build() = BannerConfiguration(load.build(), showListener)
    }
}

class ShowConfiguration private constructor() {
    class Builder { fun build() = ShowConfiguration() }
}

/** Loads a markup on the main looper: fails before init or for an empty markup. */
private fun <T> loadAd(config: LoadConfiguration, listener: LoadListener<T>, make: () -> T) = main.post {
    when {
        !UnityAds.isInitialized() -> listener.onAdLoaded(null, UnityAdsError(52101, "SDK not initialized"))
        config.adMarkup.isNullOrEmpty() -> listener.onAdLoaded(null, UnityAdsError(52100, "No fill for ${config.placementId}"))
        else -> listener.onAdLoaded(make(), null)
    }
}

interface BannerShowListener {
    fun onClicked(bannerAd: BannerAd)
    fun onFailedToShow(bannerAd: BannerAd, error: UnityAdsError)
    fun onImpression(bannerAd: BannerAd)
}

class BannerAd private constructor(context: Context, private val showListener: BannerShowListener) {
    private var onExpired: ((BannerAd) -> Unit)? = null
    private val view = object : View(context) {
        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            showListener.onImpression(this@BannerAd)
        }
    }.apply { setOnClickListener { showListener.onClicked(this@BannerAd) } }

    fun getView(): View = view
    fun setOnAdExpired(callback: (BannerAd) -> Unit) { onExpired = callback }

    companion object {
        @JvmStatic fun load(config: BannerConfiguration, listener: LoadListener<BannerAd>) =
            loadAd(config.load, listener) { BannerAd(UnityAds.appContext!!, config.showListener) }
    }
}

interface InterstitialShowListener {
    fun onStarted(ad: InterstitialAd)
    fun onClicked(ad: InterstitialAd)
    fun onCompleted(ad: InterstitialAd, state: ShowFinishState)
    fun onFailed(ad: InterstitialAd, error: UnityAdsError)
}

interface RewardedShowListener {
    fun onStarted(ad: RewardedAd)
    fun onClicked(ad: RewardedAd)
    fun onRewarded(ad: RewardedAd)
    fun onCompleted(ad: RewardedAd, state: ShowFinishState)
    fun onFailed(ad: RewardedAd, error: UnityAdsError)
}

/** A loaded full-screen ad plays once; a second show fails. */
abstract class FullscreenAd<A : FullscreenAd<A>> {
    private var onExpired: ((A) -> Unit)? = null
    private var shown = false

    fun setOnAdExpired(callback: (A) -> Unit) { onExpired = callback }

    protected fun play(failed: () -> Unit, events: () -> Unit) {
        if (shown) {
            main.post(failed)
            return
        }
        shown = true
        main.post(events)
    }
}

class InterstitialAd private constructor() : FullscreenAd<InterstitialAd>() {
    /**
     * The activity and show configuration are ignored and nothing is displayed; onClicked fires on
     * every show, whereas the real SDK presents the ad in the activity and reports a click only
     * when the user taps it.
     */
    fun show(activity: Activity, config: ShowConfiguration, listener: InterstitialShowListener) =
        play({ listener.onFailed(this, UnityAdsError(52201, "Ad already shown")) }) {
            listener.onStarted(this); listener.onClicked(this); listener.onCompleted(this, ShowFinishState.COMPLETED)
        }

    companion object {
        @JvmStatic fun load(config: LoadConfiguration, listener: LoadListener<InterstitialAd>) = loadAd(config, listener) { InterstitialAd() }
    }
}

class RewardedAd private constructor() : FullscreenAd<RewardedAd>() {
    /**
     * As with the interstitial, nothing is displayed and every event fires at once, including a
     * click that the real SDK would report only on a tap.
     */
    fun show(activity: Activity, config: ShowConfiguration, listener: RewardedShowListener) =
        play({ listener.onFailed(this, UnityAdsError(52201, "Ad already shown")) }) {
            listener.onStarted(this); listener.onRewarded(this); listener.onClicked(this)
            listener.onCompleted(this, ShowFinishState.COMPLETED)
        }

    companion object {
        @JvmStatic fun load(config: LoadConfiguration, listener: LoadListener<RewardedAd>) = loadAd(config, listener) { RewardedAd() }
    }
}
