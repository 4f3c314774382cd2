// Stand-in for the Vungle (Liftoff Monetize) SDK (com.vungle.ads), under the shrunk class names the
// CloudX Vungle adapter calls (d2_2 the SDK entry, d_2 the ad config, c2_2 the banner size, e2_2 the
// banner view, n0_2/u1_2 the interstitial/rewarded ads, w_2/o0_2/v1_2 their listeners, z_2 the base
// ad, g2_2 the error); members the adapter's initializer, privacy handler and bid-extras provider
// call have readable names. Init succeeds for an app ID; ads load from the bid markup (posted on the
// main looper) and fail for an empty one or before init; a show reports start, impression, reward,
// click and end in that order.
package com.vungle.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.RelativeLayout
import java.util.UUID

private val main = Handler(Looper.getMainLooper())

fun interface InitializationListener { fun onInitComplete(error: g2_2?) }

/** The SDK entry. */
object d2_2 {
    @Volatile private var appId: String? = null

    @JvmStatic fun isInitialized(): Boolean = appId != null
    @JvmStatic fun getSdkVersion(): String = "7.5.0"

    @JvmStatic fun init(context: Context, appId: String, listener: InitializationListener) {
        if (appId.isEmpty()) return listener.onInitComplete(g2_2(2, "Invalid app ID"))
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
class g2_2(val code: Int, val errorMessage: String?)

/** The ad config. */
class d_2

/** A banner size. */
class c2_2 private constructor(width: Int, height: Int) {
    companion object {
        @JvmField val BANNER = c2_2(320, 50)
        @JvmField val MREC = c2_2(300, 250)
    }
}

/** The base ad. */
interface z_2 { val placementId: String }

interface BaseAdListener {
    fun onAdLoaded(baseAd: z_2)
    fun onAdStart(baseAd: z_2)
    fun onAdImpression(baseAd: z_2)
    fun onAdEnd(baseAd: z_2)
    fun onAdClicked(baseAd: z_2)
    fun onAdLeftApplication(baseAd: z_2)
    fun onAdFailedToLoad(baseAd: z_2, adError: g2_2)
    fun onAdFailedToPlay(baseAd: z_2, adError: g2_2)
}

/** The banner listener. */
interface w_2 : BaseAdListener

/** The interstitial listener. */
interface o0_2 : BaseAdListener

/** The rewarded listener. */
interface v1_2 : BaseAdListener { fun onAdRewarded(baseAd: z_2) }

/** Loads [adm] on the main looper: fails before init (code 6) or for an empty markup (no fill, 10001). */
private fun loadMarkup(ad: z_2, adm: String, listener: () -> BaseAdListener?, onLoaded: () -> Unit) = main.post {
    when {
        !d2_2.isInitialized() -> listener()?.onAdFailedToLoad(ad, g2_2(6, "SDK not initialized"))
        adm.isEmpty() -> listener()?.onAdFailedToLoad(ad, g2_2(10001, "No fill for ${ad.placementId}"))
        else -> { onLoaded(); listener()?.onAdLoaded(ad) }
    }
}

/** The banner view: its impression comes when it is attached once loaded; a tap is a click. */
class e2_2(context: Context, override val placementId: String, adSize: c2_2) : RelativeLayout(context), z_2 {
    var adListener: w_2? = null
    private var loaded = false

    init { setOnClickListener { adListener?.onAdClicked(this) } }

    fun load(adm: String) = loadMarkup(this, adm, { adListener }) {
        loaded = true
        if (isAttachedToWindow) adListener?.run { onAdStart(this@e2_2); onAdImpression(this@e2_2) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded) adListener?.run { onAdStart(this@e2_2); onAdImpression(this@e2_2) }
    }

    fun finishAd() {
        if (loaded) adListener?.onAdEnd(this)
        loaded = false
    }
}

/** A full-screen ad: one play per load. */
abstract class FullscreenAd(override val placementId: String) : z_2 {
    private var loaded = false
    protected abstract val listener: BaseAdListener?

    fun load(adm: String) = loadMarkup(this, adm, { listener }) { loaded = true }
    fun canPlayAd(): Boolean = loaded

    fun play(activity: Activity) {
        val l = listener ?: return
        if (!loaded) {
            main.post { l.onAdFailedToPlay(this, g2_2(210, "Ad not loaded")) }
            return
        }
        loaded = false
        main.post {
            l.onAdStart(this); l.onAdImpression(this); (l as? v1_2)?.onAdRewarded(this); l.onAdClicked(this); l.onAdEnd(this)
        }
    }
}

/** The interstitial. */
class n0_2(context: Context, placementId: String, adConfig: d_2) : FullscreenAd(placementId) {
    var adListener: o0_2? = null
    override val listener get() = adListener
}

/** The rewarded ad. */
class u1_2(context: Context, placementId: String, adConfig: d_2) : FullscreenAd(placementId) {
    var adListener: v1_2? = null
    override val listener get() = adListener
}
