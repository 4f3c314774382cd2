/*
 * Ixnedor rewarded adapter: loads the bid markup as an Ixnedor rewarded ad for the bid's zone
 * ("zoneId"), else the first configured one, shows it once and grants the reward before the ad
 * is reported hidden when Ixnedor reported it earned.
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
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

class IxnedorRewardedAdapter(
    private val context: Context,
    private val adm: String,
    private val serverExtras: Bundle,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXRewardedAdapter() {
    /**
     * Records whether Ixnedor reported the reward as earned during the current show. It is read
     * only when that show closes.
     */
    private var ad: IxnedorFullscreenAd? = null
    private var rewarded = false

    override fun load(params: CloudXAdapterLoadParams) {
        if (!Initializer.isInitialized()) {
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Ixnedor SDK not initialized"))
            return
        }
        // Zone choice follows the interstitial rule: the bid's "zoneId" extra, else the first
        // configured zone, else null. The only difference is that this ad is built with rewarded =
        // true.
        val fullscreenAd = IxnedorFullscreenAd(serverExtras.getString("zoneId") ?: SdkConfig.zoneIds.firstOrNull(), rewarded = true).also { ad = it }
        logger.d("Loading Ixnedor rewarded ad for zone ${fullscreenAd.zoneId}")
        fullscreenAd.loadAd(adm, object : IxnedorAdListener {
            override fun onLoaded() { listener?.onAdLoaded() }
            override fun onFailedToLoad(reason: String) { listener?.onAdError(ixnedorLoadError(reason)) }
            override fun onDisplayed() { listener?.onAdDisplayed(); listener?.onAdImpression() }
            override fun onClicked() { listener?.onAdClicked() }
            // This callback only records the reward. Delivery waits for onClosed, so the reward is
            // granted exactly once per show, whenever Ixnedor sends it.
            override fun onRewarded() { rewarded = true }
            override fun onClosed() {
                // The reward is granted before onAdHidden, so a listener sees the reward first. If
                // the ad closes without onRewarded, only onAdHidden is sent.
                if (rewarded) listener?.onUserRewarded(reward)
                listener?.onAdHidden()
            }
        })
    }

    override fun show(params: CloudXAdapterShowParams) {
        // The flag is reset before showAd is called. That keeps the previous show's reward from
        // carrying over, and it still counts an onRewarded that arrives while showAd is running.
        rewarded = false
        // A missing ad, or a showAd that returns false, becomes ADAPTER_AD_NOT_READY. In either
        // case no reward can follow, because onClosed never fires.
        if (ad?.showAd() != true) {
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Ixnedor rewarded ad is not ready"))
        }
    }

    override fun isAdReady(): Boolean = ad?.isReady() == true

    /**
     * Once the listener is nulled, an onClosed that arrives after destroy grants no reward and
     * reports nothing.
     */
    override fun destroy() {
        ad?.destroy()
        ad = null
        listener = null
    }
}
