/*
 * Wraps a Mintegral bid interstitial handler behind the CloudX interstitial adapter interface.
 * load checks SDK state, server extras and the bid markup, then gets a handler for the placement
 * and ad unit, attaches an inner listener and loads from the bid. The inner listener turns
 * Mintegral events into CloudX listener callbacks and reads the shared handler field for the
 * creative ID. show must follow a successful load, and destroy drops both the handler and the
 * listener, so late events reach no one.
 */
package io.cloudx.adapter.mintegral

import android.content.Context
import android.os.Bundle

import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * adm is the bid payload given to loadFromBid, and serverExtras supply the placement and ad unit
 * IDs read on each load, show and destroy.
 */
class MintegralInterstitialAdapter(
  private val context: Context,
  private val serverExtras: Bundle,
  private val adm: String,
  private var listener: CloudXInterstitialAdapterListener?,
  private val logger: CloudXLogger,
) : CloudXInterstitialAdapter() {

  /**
   * Set only by load. It is null before load and after destroy, which is what show and isAdReady
   * test.
   */
  private var adHandler: MBBidNewInterstitialHandler? = null

  /**
   * Destroys the interstitial ad and cleans up resources.
   */
  override fun destroy() {
    val placementId = serverExtras.getMintegralPlacementId()
    logger.d("Destroying interstitial ad for Mintegral placement: $placementId")

    // Only this adapter's references are cleared and no call is made on the handler. Nulling
    // listener silences any Mintegral events that still arrive.
    adHandler = null
    listener = null
  }

  /**
   * Checks if the interstitial ad is ready to be shown.
   *
   * @return true if the ad is ready, false otherwise.
   */
  override fun isAdReady(): Boolean {
    // Returns false when there is no handler, since a null isBidReady does not equal true.
    return adHandler?.isBidReady == true
  }

  /**
   * Loads an interstitial ad from bid response.
   *
   * @param params Load parameters.
   */
  override fun load(params: CloudXAdapterLoadParams) {
    // Checked first so an uninitialized SDK reports ADAPTER_NOT_INITIALIZED rather than a
    // server-extras error.
    if (!isMintegralSdkInitialized()) {
      logger.e("Mintegral SDK not initialized")
      listener?.onAdError(
        CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
          "Mintegral SDK not initialized"
        )
      )
      return
    }

    val placementId = serverExtras.getMintegralPlacementId()
    val adUnitId = serverExtras.getMintegralAdUnitId() // Get adUnitId from serverExtras
    // Each failed check reports one error and returns, so only the first problem is reported. The
    // isNullOrEmpty checks also smart-cast both IDs to non-null String for the handler lookup.
    if (placementId.isNullOrEmpty()) {
      logger.e("Mintegral placement ID is null or empty")
      listener?.onAdError(
        CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
          "Mintegral placement ID is null or empty"
        )
      )
      return
    }

    if (adUnitId.isNullOrEmpty()) {
      logger.e("Mintegral ad unit ID is null or empty")
      listener?.onAdError(
        CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
          "Mintegral ad unit ID is null or empty"
        )
      )
      return
    }

    if (adm.isEmpty()) {
      logger.e("Mintegral bid token (adm) is empty")
      listener?.onAdError(
        CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
          "Mintegral bid token (adm) is empty"
        )
      )
      return
    }

    logger.d("Loading interstitial ad for Mintegral placement: $placementId, adUnit: $adUnitId")

    // Each adapter owns its handler, so a second adapter on the same unit cannot take over its
    // events or readiness
    adHandler = MBBidNewInterstitialHandler(context.applicationContext, placementId, adUnitId)

    // Set up interstitial listener
    adHandler?.setInterstitialVideoListener(MintegralInterstitialListener(placementId))

    // Load from bid response
    logger.d("Starting to load interstitial ad from bid for Mintegral placement: $placementId")
    // The result arrives later through onResourceLoadSuccess or onResourceLoadFail, and load
    // itself reports nothing on success.
    adHandler?.loadFromBid(adm)
  }

  /**
   * Shows the interstitial ad.
   *
   * @param params Show parameters including activity context.
   */
  override fun show(params: CloudXAdapterShowParams) {
    val placementId = serverExtras.getMintegralPlacementId()
    logger.d("Attempting to show interstitial ad for Mintegral placement: $placementId")

    // Copied to a local so the null check and the later calls use the same handler even if the
    // field changes.
    val handler = adHandler
    if (handler == null) {
      logger.w("Interstitial ad handler is null")
      listener?.onAdError(
        CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
          "Interstitial ad handler is null"
        )
      )
      return
    }

    // This is the same readiness test as isAdReady. A bid that is not ready is reported as
    // ADAPTER_AD_NOT_READY instead of being shown.
    if (!handler.isBidReady) {
      logger.w("Interstitial ad is not ready to show (isBidReady=false)")
      listener?.onAdError(
        CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
          "Interstitial ad is not ready to show (isBidReady=false)"
        )
      )
      return
    }

    logger.d("Showing interstitial ad for Mintegral placement: $placementId")
    handler.showFromBid(params.activity)
  }

  /**
   * Inner listener class to handle Mintegral interstitial ad events.
   */
  private inner class MintegralInterstitialListener(
    private val placementId: String,
  ) : NewInterstitialListener {

    /**
     * Campaign success alone does not signal readiness. CloudX is told only once resources finish
     * loading.
     */
    override fun onLoadCampaignSuccess(ids: MBridgeIds?) {
      logger.d("Interstitial campaign loaded for Mintegral placement: $placementId")
    }

    override fun onResourceLoadFail(ids: MBridgeIds?, errorMessage: String?) {
      logger.e("Interstitial ad failed to load for Mintegral placement $placementId: $errorMessage")

      listener?.onAdError(errorMessage.toMintegralError())
    }

    override fun onResourceLoadSuccess(ids: MBridgeIds?) {
      val creativeId = adHandler?.creativeIdWithUnitId
      logger.d("Interstitial ad resources loaded for Mintegral placement: $placementId, creativeId: $creativeId")
      listener?.onAdLoaded()
    }

    override fun onAdShow(ids: MBridgeIds?) {
      logger.d("Interstitial ad displayed for Mintegral placement: $placementId")
      // One Mintegral show event produces both the displayed and the impression callbacks, in that
      // order.
      listener?.onAdDisplayed()
      listener?.onAdImpression()  // Maps to Mintegral's impression event
    }

    override fun onShowFail(ids: MBridgeIds?, errorMessage: String?) {
      logger.e("Interstitial ad failed to show for Mintegral placement $placementId: $errorMessage")
      // A null message falls back to a fixed text, so the error always has content after the
      // [Mintegral] prefix.
      listener?.onAdError(
        CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
          "[Mintegral] ${errorMessage ?: "Ad display failed"}"
        )
      )
    }

    override fun onAdClicked(ids: MBridgeIds?) {
      logger.d("Interstitial ad clicked for Mintegral placement: $placementId")
      listener?.onAdClicked()
    }

    override fun onVideoComplete(ids: MBridgeIds?) {
      logger.d("Interstitial video complete for Mintegral placement: $placementId")
      // Video complete doesn't map to any specific CloudX callback
    }

    override fun onAdCloseWithNIReward(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
      // This callback should not normally trigger for non-rewarded ads
      // But if it does, we log it
      logger.w("Unexpected reward on interstitial ad (not supported): $rewardInfo")
      // Don't call onAdHidden() here - wait for onAdClose which should follow
    }

    override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
      // This is the main close callback that must fire to complete the ad lifecycle
      logger.d("Interstitial ad closed for Mintegral placement: $placementId")
      // rewardInfo is ignored, and this callback is the only one that reports onAdHidden.
      listener?.onAdHidden()
    }

    override fun onEndcardShow(ids: MBridgeIds?) {
      logger.d("Interstitial endcard displayed for Mintegral placement: $placementId")
      // Endcard show doesn't map to any specific CloudX callback
    }
  }
}
