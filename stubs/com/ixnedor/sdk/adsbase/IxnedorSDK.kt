// Stand-in for the Ixnedor ads SDK (com.ixnedor.sdk.adsbase), written from the calls of the CloudX
// Ixnedor adapter: init succeeds for a site ID; ads load (posted on the main looper) from the bid
// markup and fail on an empty one; a show reports display, click and close in order.
package com.ixnedor.sdk.adsbase

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

object IxnedorSDK {
    @Volatile var siteId: String? = null
        private set

    class InitParams internal constructor(context: Context, private val siteId: String) {
        private var callback: (() -> Unit)? = null

        fun setAccountId(accountId: String): InitParams = this
        fun setCallback(callback: () -> Unit): InitParams = apply { this.callback = callback }

        fun init() {
            IxnedorSDK.siteId = siteId
            callback?.let { main.post(it) }
        }
    }

    fun getVersion(): String = "0.0.14"
    fun setTestAdsEnabled(enabled: Boolean) {}
    fun enableMediationMode(context: Context, name: String, version: String) {}
    fun initParams(context: Context, siteId: String) = InitParams(context, siteId)

    fun getExtras(context: Context): SharedPreferences = context.getSharedPreferences("ixnedor_extras", Context.MODE_PRIVATE)

    /** Records a consent choice of the given type with its time. */
    fun setUserConsent(context: Context, type: String, timestampMs: Long, granted: Boolean) {
        getExtras(context).edit().putBoolean("consent_$type", granted).putLong("consent_${type}_ts", timestampMs).apply()
    }
}

interface IxnedorAdListener {
    fun onLoaded()
    fun onFailedToLoad(reason: String)
    fun onDisplayed()
    fun onClicked()
    fun onClosed() {}
    fun onRewarded() {}
}

private val main = Handler(Looper.getMainLooper())

private fun loadMarkup(adm: String, listener: IxnedorAdListener, onLoaded: () -> Unit) = main.post {
    when {
        IxnedorSDK.siteId == null -> listener.onFailedToLoad("SDK not initialized")
        adm.isEmpty() -> listener.onFailedToLoad("No fill: empty ad markup")
        else -> { onLoaded(); listener.onLoaded() }
    }
}

/** A banner: displayed when attached to a window once loaded; a tap is a click. */
class IxnedorBanner(context: Context) : FrameLayout(context) {
    private var listener: IxnedorAdListener? = null
    private var loaded = false

    init { setOnClickListener { listener?.onClicked() } }

    fun loadAd(adm: String, listener: IxnedorAdListener) {
        this.listener = listener
        loadMarkup(adm, listener) { loaded = true; if (isAttachedToWindow) listener.onDisplayed() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded) listener?.onDisplayed()
    }

    fun destroy() { loaded = false; listener = null }
}

/** An interstitial or rewarded ad for one zone: one show per load. */
class IxnedorFullscreenAd(val zoneId: String?, private val rewarded: Boolean) {
    private var listener: IxnedorAdListener? = null
    private var ready = false

    fun loadAd(adm: String, listener: IxnedorAdListener) {
        this.listener = listener
        loadMarkup(adm, listener) { ready = true }
    }

    fun isReady(): Boolean = ready

    fun showAd(): Boolean {
        val l = listener ?: return false
        if (!ready) return false
        ready = false
        main.post { l.onDisplayed(); if (rewarded) l.onRewarded(); l.onClicked(); l.onClosed() }
        return true
    }

    fun destroy() { ready = false; listener = null }
}
