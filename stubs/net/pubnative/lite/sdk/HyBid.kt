// Stand-in for Verve's HyBid SDK (net.pubnative.lite.sdk), written from the calls of the CloudX
// Verve adapter: init succeeds with an app token; ads load (posted on the main looper) from the bid
// markup and fail on an empty one; a show reports impression, click and dismissal in order.
package net.pubnative.lite.sdk

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import org.json.JSONObject
import java.util.UUID

object HyBid {
    private var appToken: String? = null
    private var testMode = false
    private var userDataManager: UserDataManager? = null

    fun getHyBidVersion(): String = "3.8.1"
    fun setTestMode(enabled: Boolean) { testMode = enabled }
    fun isInitialized(): Boolean = appToken != null

    fun initialize(appToken: String, application: Application) {
        if (appToken.isEmpty()) return
        this.appToken = appToken
        userDataManager = UserDataManager()
    }

    fun getUserDataManager(): UserDataManager? = userDataManager

    /** The signal a bid request carries: the app token, test flag and a fresh request id. */
    fun getEncodedCustomRequestSignalData(): String? = appToken?.let {
        android.util.Base64.encodeToString("$it:$testMode:${UUID.randomUUID()}".toByteArray(), android.util.Base64.NO_WRAP)
    }
}

class UserDataManager {
    private var gdprConsent: String? = null
    private var usPrivacy: String? = null
    fun getIABGDPRConsentString(): String? = gdprConsent
    fun setIABGDPRConsentString(value: String) { gdprConsent = value }
    fun getIABUSPrivacyString(): String? = usPrivacy
    fun setIABUSPrivacyString(value: String) { usPrivacy = value }
}

class HyBidError(val code: Int, val message: String) {
    companion object { const val NO_FILL = 1; const val NOT_READY = 2 }
}

interface HyBidAdListener {
    fun onAdLoaded()
    fun onAdLoadFailed(error: HyBidError)
    fun onAdImpression()
    fun onAdClick()
    fun onAdDismissed() {}
    fun onReward() {}
}

private val main = Handler(Looper.getMainLooper())

private fun loadMarkup(adm: String, listener: HyBidAdListener, onLoaded: () -> Unit) = main.post {
    if (adm.isEmpty()) listener.onAdLoadFailed(HyBidError(HyBidError.NO_FILL, "Empty ad markup"))
    else { onLoaded(); listener.onAdLoaded() }
}

/** A banner: its impression comes when it is attached to a window once loaded; a tap is a click. */
class HyBidAdView(context: Context) : FrameLayout(context) {
    private var listener: HyBidAdListener? = null
    private var loaded = false

    init { setOnClickListener { listener?.onAdClick() } }

    fun load(adm: String, listener: HyBidAdListener) {
        this.listener = listener
        loadMarkup(adm, listener) { loaded = true; if (isAttachedToWindow) listener.onAdImpression() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded) listener?.onAdImpression()
    }

    fun destroy() { loaded = false; listener = null }
}

/** An interstitial or rewarded ad: one show per load. */
class HyBidFullscreenAd(private val rewarded: Boolean, private var listener: HyBidAdListener?) {
    private var ready = false

    fun load(adm: String) = listener?.let { loadMarkup(adm, it) { ready = true } }
    fun isReady(): Boolean = ready

    fun show() {
        val l = listener ?: return
        if (!ready) return l.onAdLoadFailed(HyBidError(HyBidError.NOT_READY, "Ad not ready"))
        ready = false
        main.post { l.onAdImpression(); if (rewarded) l.onReward(); l.onAdClick(); l.onAdDismissed() }
    }

    fun destroy() { ready = false; listener = null }
}

/** A native ad whose assets are the fields of the JSON bid markup. */
class HyBidNativeAd(private val listener: HyBidAdListener) {
    var title: String? = null; private set
    var body: String? = null; private set
    var callToAction: String? = null; private set
    var iconUrl: Uri? = null; private set
    var bannerUrl: Uri? = null; private set
    var rating: Double? = null; private set

    fun load(adm: String) = loadMarkup(adm, listener) {
        val json = runCatching { JSONObject(adm) }.getOrDefault(JSONObject())
        title = json.optString("title").ifEmpty { null }
        body = json.optString("description").ifEmpty { null }
        callToAction = json.optString("cta").ifEmpty { null }
        iconUrl = json.optString("icon").ifEmpty { null }?.let(Uri::parse)
        bannerUrl = json.optString("image").ifEmpty { null }?.let(Uri::parse)
        rating = if (json.has("rating")) json.optDouble("rating") else null
    }

    /** Counts the impression and makes the given views report clicks. */
    fun startTracking(clickableViews: List<View>) {
        clickableViews.forEach { it.setOnClickListener { listener.onAdClick() } }
        main.post { listener.onAdImpression() }
    }

    fun stopTracking(clickableViews: List<View>) = clickableViews.forEach { it.setOnClickListener(null) }
}
