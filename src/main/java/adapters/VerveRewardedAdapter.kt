/*
 * Verve rewarded adapter: loads the bid markup into a HyBid rewarded ad, shows it once and grants
 * the reward before the ad is reported hidden when HyBid reported it earned.
 */
package adapters

import android.content.Context
import io.cloudx.adapter.verve.Initializer
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError
import net.pubnative.lite.sdk.HyBidAdListener
import net.pubnative.lite.sdk.HyBidError
import net.pubnative.lite.sdk.HyBidFullscreenAd

/**
 * Turns HyBid callbacks into CloudX listener calls for a single rewarded ad. Call load first; it
 * builds the HyBid ad and keeps it in ad. Then call show, which checks that ad is ready. onReward
 * only sets a flag, and dismissal reads that flag. destroy drops both the ad and the listener.
 */
class VerveRewardedAdapter(
    private val context: Context,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXRewardedAdapter() {
    private var ad: HyBidFullscreenAd? = null
    /**
     * Set only by HyBid's onReward and read at dismissal. show clears it, so a reward from an
     * earlier showing never carries over.
     */
    private var rewarded = false

    override fun load(params: CloudXAdapterLoadParams) {
        // When this check fails, ad stays null, so isAdReady returns false and show reports not
        // ready.
        if (!Initializer.isInitialized()) {
            listener?.onAdError(VerveUtils.notInitialized())
            return
        }
        logger.d("Loading Verve rewarded ad")
        ad = HyBidFullscreenAd(true, object : HyBidAdListener {
            override fun onAdLoaded() { listener?.onAdLoaded() }
            override fun onAdLoadFailed(error: HyBidError) { listener?.onAdError(VerveUtils.toCloudXError(error)) }
            // One HyBid impression produces two CloudX events: displayed first, then impression.
            override fun onAdImpression() { listener?.onAdDisplayed(); listener?.onAdImpression() }
            override fun onAdClick() { listener?.onAdClicked() }
            override fun onReward() { rewarded = true }
            override fun onAdDismissed() {
                if (rewarded) listener?.onUserRewarded(reward)
                listener?.onAdHidden()
            }
        }).also { it.load(adm) }
    }

    override fun show(params: CloudXAdapterShowParams) {
        // Takes a local copy so the null check and the calls use the same object, even if destroy
        // clears the field.
        val ad = ad
        if (ad == null || !ad.isReady()) {
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Verve rewarded ad is not ready"))
            return
        }
        rewarded = false
        ad.show()
    }

    override fun isAdReady(): Boolean = ad?.isReady() == true

    override fun destroy() {
        ad?.destroy()
        ad = null
        // Clearing the listener turns any later HyBid callback into a no-op through the safe
        // calls.
        listener = null
    }
}
