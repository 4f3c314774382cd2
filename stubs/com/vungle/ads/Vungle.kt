// Stand-in for the Vungle (Liftoff Monetize) SDK (com.vungle.ads), with the classes and members the
// CloudX Vungle adapter calls: VungleAds (the SDK entry), AdConfig, VungleAdSize, VungleBannerView,
// InterstitialAd and RewardedAd with their listeners, BaseAd, VungleError. Init succeeds for an app
// ID; ads load from the bid markup (posted on the main looper) and fail for an empty one or before
// init; a show reports start, impression, reward, click and end in that order.
package com.vungle.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.RelativeLayout
import java.util.UUID

private val main = Handler(Looper.getMainLooper())

fun interface InitializationListener { fun onInitComplete(error: VungleError?) }

/** The SDK entry. */
object VungleAds {
    @Volatile private var appId: String? = null

    @JvmStatic fun isInitialized(): Boolean = appId != null
    @JvmStatic fun getSdkVersion(): String = "7.5.0"

    @JvmStatic fun init(context: Context, appId: String, listener: InitializationListener) {
        if (appId.isEmpty()) return listener.onInitComplete(VungleError(2, "Invalid app ID"))
        this.appId = appId
        listener.onInitComplete(null)
    }

    /** The token a bid request carries; null before init. */
    @JvmStatic fun getBiddingToken(context: Context): String? = appId?.let { "$it:${UUID.randomUUID()}" }
}

object VunglePrivacySettings {
    @Volatile var ccpaOptIn: Boolean? = null
        private set

    @JvmStatic fun setGDPRStatus(optIn: Boolean, consentMessageVersion: String) {}
    @JvmStatic fun setCCPAStatus(optIn: Boolean) { ccpaOptIn = optIn }
}

/** An ad error: a code and a message. */
class VungleError(val code: Int, val errorMessage: String?)

/** The ad config. */
class AdConfig

/** A banner size. */
class VungleAdSize private constructor(width: Int, height: Int) {
    companion object {
        @JvmField val BANNER = VungleAdSize(320, 50)
        @JvmField val MREC = VungleAdSize(300, 250)
    }
}

/** The base ad. */
interface BaseAd { val placementId: String }

interface BaseAdListener {
    fun onAdLoaded(baseAd: BaseAd)
    fun onAdStart(baseAd: BaseAd)
    fun onAdImpression(baseAd: BaseAd)
    fun onAdEnd(baseAd: BaseAd)
    fun onAdClicked(baseAd: BaseAd)
    fun onAdLeftApplication(baseAd: BaseAd)
    fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError)
    fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError)
}

/** The banner listener. */
interface BannerAdListener : BaseAdListener

/** The interstitial listener. */
interface InterstitialAdListener : BaseAdListener

/** The rewarded listener. */
interface RewardedAdListener : BaseAdListener { fun onAdRewarded(baseAd: BaseAd) }

/** Loads [adm] on the main looper: fails before init (code 6) or for an empty markup (no fill, 10001). */
private fun loadMarkup(ad: BaseAd, adm: String, listener: () -> BaseAdListener?, onLoaded: () -> Unit) = main.post {
    when {
        !VungleAds.isInitialized() -> listener()?.onAdFailedToLoad(ad, VungleError(6, "SDK not initialized"))
        adm.isEmpty() -> listener()?.onAdFailedToLoad(ad, VungleError(10001, "No fill for ${ad.placementId}"))
        else -> { onLoaded(); listener()?.onAdLoaded(ad) }
    }
}

/** The banner view: its impression comes when it is attached once loaded; a tap is a click. */
class VungleBannerView(context: Context, override val placementId: String, adSize: VungleAdSize) : RelativeLayout(context), BaseAd {
    var adListener: BannerAdListener? = null
    private var loaded = false

    init { setOnClickListener { adListener?.onAdClicked(this) } }

    fun load(adm: String) = loadMarkup(this, adm, { adListener }) {
        loaded = true
        if (isAttachedToWindow) adListener?.run { onAdStart(this@VungleBannerView); onAdImpression(this@VungleBannerView) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded) adListener?.run { onAdStart(this@VungleBannerView); onAdImpression(this@VungleBannerView) }
    }

    fun finishAd() {
        if (loaded) adListener?.onAdEnd(this)
        loaded = false
    }
}

/** A full-screen ad: one play per load. */
abstract class FullscreenAd(override val placementId: String) : BaseAd {
    private var loaded = false
    protected abstract val listener: BaseAdListener?

    fun load(adm: String) = loadMarkup(this, adm, { listener }) { loaded = true }
    fun canPlayAd(): Boolean = loaded

    fun play(activity: Activity) {
        val l = listener ?: return
        if (!loaded) {
            main.post { l.onAdFailedToPlay(this, VungleError(210, "Ad not loaded")) }
            return
        }
        loaded = false
        main.post {
            l.onAdStart(this); l.onAdImpression(this); (l as? RewardedAdListener)?.onAdRewarded(this); l.onAdClicked(this); l.onAdEnd(this)
        }
    }
}

/** The interstitial. */
class InterstitialAd(context: Context, placementId: String, adConfig: AdConfig) : FullscreenAd(placementId) {
    var adListener: InterstitialAdListener? = null
    override val listener get() = adListener
}

/** The rewarded ad. */
class RewardedAd(context: Context, placementId: String, adConfig: AdConfig) : FullscreenAd(placementId) {
    var adListener: RewardedAdListener? = null
    override val listener get() = adListener
}
