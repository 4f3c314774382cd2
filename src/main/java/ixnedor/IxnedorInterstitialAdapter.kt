/*
 * Ixnedor interstitial adapter: loads the bid markup as an Ixnedor full-screen ad for the bid's
 * zone ("zoneId"), else the first configured one, and shows it once.
 */
package ixnedor

import android.content.Context
import android.os.Bundle
import com.ixnedor.sdk.adsbase.IxnedorAdListener
import com.ixnedor.sdk.adsbase.IxnedorFullscreenAd
import io.cloudx.adapter.ixnedor.Initializer
import io.cloudx.adapter.ixnedor.SdkConfig
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * Each instance loads only the markup it was built with. The listener is nulled on destroy, so any
 * Ixnedor callback that arrives after that reaches no one.
 */
class IxnedorInterstitialAdapter(
    private val context: Context,
    private val adm: String,
    private val serverExtras: Bundle,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXInterstitialAdapter() {
    private var ad: IxnedorFullscreenAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // When the SDK is not initialized, no ad is created. In that case isAdReady stays false
        // and a later show reports ADAPTER_AD_NOT_READY.
        if (!Initializer.isInitialized()) {
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Ixnedor SDK not initialized"))
            return
        }
        // The bid's "zoneId" extra is used first, then the first configured zone. For example,
        // with no extra and zoneIds ["z1", "z2"], the zone is "z1". With neither, the zone is
        // null. The ad is stored before loading, so destroy can release it even while a load is
        // still running.
        val fullscreenAd = IxnedorFullscreenAd(serverExtras.getString("zoneId") ?: SdkConfig.zoneIds.firstOrNull(), rewarded = false).also { ad = it }
        logger.d("Loading Ixnedor interstitial for zone ${fullscreenAd.zoneId}")
        fullscreenAd.loadAd(adm, object : IxnedorAdListener {
            override fun onLoaded() { listener?.onAdLoaded() }
            override fun onFailedToLoad(reason: String) { listener?.onAdError(ixnedorLoadError(reason)) }
            // A single onDisplayed reports both display and impression, always in that order.
            override fun onDisplayed() { listener?.onAdDisplayed(); listener?.onAdImpression() }
            override fun onClicked() { listener?.onAdClicked() }
            override fun onClosed() { listener?.onAdHidden() }
        })
    }

    override fun show(params: CloudXAdapterShowParams) {
        // The "!= true" check covers two cases: load never created an ad (null), or showAd
        // returned false. Both lead to the same not-ready error.
        if (ad?.showAd() != true) {
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Ixnedor interstitial is not ready"))
        }
    }

    override fun isAdReady(): Boolean = ad?.isReady() == true

    override fun destroy() {
        ad?.destroy()
        ad = null
        listener = null
    }
}
