/*
 * Adapts an MRAID fullscreen ad into an interstitial adapter. Renderer callbacks are forwarded to
 * the adapter listener, and readiness is tracked by a load timestamp. onLoad sets that timestamp.
 * Hide, load error, show error, destroy and every show call clear it, so each successful load
 * backs at most one show. Both isAdReady and show treat a timestamp one hour old or older as
 * expired. load only starts loading, so show succeeds only after the renderer has reported onLoad.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.FullscreenAd
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds

internal class MraidBidInterstitial(
    context: Context,
    adm: String,
    private val listener: CloudXInterstitialAdapterListener,
    private val timeProviderService: TimeProviderService = TimeProviderService(),
) : CloudXInterstitialAdapter() {

    /**
     * Millisecond time from timeProviderService at the last successful load. Null means not
     * loaded, failed, already shown, hidden or destroyed.
     */
    private var loadedAtCurrentTime: Long? = null

    private val mraidFullscreenAd = MraidFullscreenAd(
        context,
        adm,
        object : FullscreenAd.Listener {
            override fun onClick() {
                listener.onAdClicked()
            }

            // Interstitials grant nothing on completion. The rewarded variant uses this callback
            // to pay out.
            override fun onComplete() {
                // no-op for interstitial
            }

            override fun onHide() {
                loadedAtCurrentTime = null
                listener.onAdHidden()
            }

            override fun onImpression() {
                listener.onAdImpression()
            }

            override fun onLoad() {
                loadedAtCurrentTime = timeProviderService.currentTime()
                listener.onAdLoaded()
            }

            override fun onLoadError() {
                loadedAtCurrentTime = null
                listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
            }

            override fun onShow() {
                listener.onAdDisplayed()
            }

            override fun onShowError() {
                loadedAtCurrentTime = null
                listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
            }
        }
    )

    /**
     * Elapsed milliseconds are converted to a Duration. For example, loaded at 1,000 and now
     * 3,601,000 gives 3,600,000 ms, exactly 1 hour. That counts as expired because the comparison
     * is >=.
     */
    private fun isLoadedAdExpired(loadedAt: Long) = (timeProviderService.currentTime() - loadedAt).milliseconds >= FULLSCREEN_AD_TTL

    override fun destroy() {
        loadedAtCurrentTime = null
        mraidFullscreenAd.destroy()
    }

    /**
     * An expired timestamp is cleared here as a side effect, so a later show reports not-ready
     * rather than expired.
     */
    override fun isAdReady(): Boolean {
        return loadedAtCurrentTime?.let { loadedAt ->
            if (isLoadedAdExpired(loadedAt)) {
                loadedAtCurrentTime = null
                false
            } else {
                true
            }
        } ?: false
    }

    /**
     * Params are ignored. The outcome arrives later through onLoad or onLoadError, never as a
     * return value.
     */
    override fun load(params: CloudXAdapterLoadParams) {
        mraidFullscreenAd.load()
    }

    override fun show(params: CloudXAdapterShowParams) {
        val error = when {
            // The null case is tested first, so the !! in the next branch only ever sees a
            // non-null timestamp.
            loadedAtCurrentTime == null -> {
                CloudXErrorCode.ADAPTER_AD_NOT_READY
            }

            isLoadedAdExpired(loadedAtCurrentTime!!) -> {
                CloudXErrorCode.ADAPTER_AD_EXPIRED
            }

            else -> {
                null
            }
        }

        // Each call produces exactly one outcome: an error to the listener, or a render attempt
        // whose failure comes back through onShowError.
        error?.let { listener.onAdError(it.toCloudXError()) } ?: mraidFullscreenAd.show()
        // The timestamp is cleared whether or not rendering was attempted, so a second show
        // without a new load reports ADAPTER_AD_NOT_READY.
        loadedAtCurrentTime = null
    }

    private companion object {
        private val FULLSCREEN_AD_TTL = 1.hours
    }
}
