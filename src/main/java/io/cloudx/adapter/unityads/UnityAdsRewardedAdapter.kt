/*
 * Adapts a Unity Ads rewarded ad to the CloudX rewarded adapter contract. `load` checks SDK
 * initialization and a placement id from `serverExtras`, requests an ad with the bid markup and
 * mediation info, and stores the result in `rewardedAd`. That field backs `isAdReady` and is what
 * `show` plays, and `show`, expiry or `destroy` clears it. Each `show` call keeps its own `rewarded` flag.
 * Unity sets the flag during playback, and it is checked only when playback completes, so the
 * reward and the hidden event are sent together at the end.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle

import com.unity3d.ads.LoadConfiguration
import com.unity3d.ads.LoadListener
import com.unity3d.ads.MediationInfo
import com.unity3d.ads.RewardedAd
import com.unity3d.ads.RewardedShowListener
import com.unity3d.ads.ShowConfiguration
import com.unity3d.ads.ShowFinishState
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener

/**
 * `reward` is fixed at construction and passed unchanged to `onUserRewarded` on every rewarded
 * show.
 */
class UnityAdsRewardedAdapter(
  private val serverExtras: Bundle,
  private val adm: String,
  private val reward: CloudXReward,
  listener: CloudXRewardedAdapterListener?,
  private val logger: CloudXLogger,
  private val sdkVersion: String,
) : CloudXRewardedAdapter() {

  /**
   * A var so `destroy` can detach it; all callbacks use `?.`, so nothing is forwarded after
   * `destroy`.
   */
  private var listener: CloudXRewardedAdapterListener? = listener
  private var rewardedAd: RewardedAd? = null

  private fun mediationInfo(): MediationInfo {
    return MediationInfo(
      "cloudx",
      sdkVersion,
      AdapterVersion
    )
  }

  override fun destroy() {
    logger.d("Destroying rewarded ad")
    rewardedAd = null
    listener = null
  }

  /**
   * True only while a loaded, unexpired ad is held.
   */
  override fun isAdReady(): Boolean = rewardedAd != null

  override fun load(params: CloudXAdapterLoadParams) {
    // Fails fast with `ADAPTER_NOT_INITIALIZED` and makes no load request.
    if (!UnityAds.isInitialized()) {
      logger.e("Unity Ads SDK not initialized")
      listener?.onAdError(
        CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
          message = "Unity Ads SDK not initialized",
        )
      )
      return
    }

    val placementId = serverExtras.getUnityAdsPlacementId()
    // Null and empty ids are both reported as invalid server extras.
    if (placementId.isNullOrEmpty()) {
      logger.e("Unity Ads placement ID is null or empty")
      listener?.onAdError(
        CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
          message = "Unity Ads placement ID is null or empty",
        )
      )
      return
    }

    logger.d("Loading rewarded ad for Unity Ads placement: $placementId")

    val loadConfig = LoadConfiguration.Builder(placementId)
      .withAdMarkup(adm)
      .withMediationInfo(mediationInfo())
      .build()

    // Success needs a non-null ad and a null error; anything else is reported as a load failure.
    RewardedAd.load(loadConfig, object : LoadListener<RewardedAd> {
      override fun onAdLoaded(unityAd: RewardedAd?, error: UnityAdsError?) {
        if (unityAd != null && error == null) {
          logger.d("Rewarded ad loaded for Unity Ads placement: $placementId")
          rewardedAd = unityAd

          // Set up expiration callback
          unityAd.setOnAdExpired { ad ->
            logger.d("Rewarded ad expired for Unity Ads placement: $placementId")
            rewardedAd = null
          }

          listener?.onAdLoaded()
        } else {
          logger.e("Rewarded ad failed to load for Unity Ads placement $placementId: ${error?.message}")
          // When Unity gives no error, a generic internal error is substituted so the listener is
          // still told.
          listener?.onAdError(
            error?.toCloudXError()
              ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                message = "[Unity Ads] Unknown load error",
              )
          )
        }
      }
    })
  }

  override fun show(params: CloudXAdapterShowParams) {
    // A single read of the field, so the check and the show call act on one instance.
    val ad = rewardedAd
    if (ad == null) {
      logger.w("Rewarded ad not ready to show")
      listener?.onAdError(
        CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
          message = "Rewarded ad is not loaded or ready to play",
        )
      )
      return
    }

    logger.d("Showing rewarded ad")

    // A Unity ad plays once, so it is no longer ready once shown.
    rewardedAd = null
    val showConfig = ShowConfiguration.Builder().build()

    // Set by onRewarded; the reward is delivered when the ad completes
    var rewarded = false

    // The listener object captures the local `rewarded` flag, so each show tracks its own reward
    // state.
    ad.show(params.activity, showConfig, object : RewardedShowListener {
      override fun onClicked(unityAd: RewardedAd) {
        logger.d("Rewarded ad clicked")
        listener?.onAdClicked()
      }

      override fun onCompleted(unityAd: RewardedAd, state: ShowFinishState) {
        logger.d("Rewarded ad completed, state: $state, rewarded: $rewarded")
        // Example: `onRewarded` then `onCompleted` sends `onUserRewarded` followed by
        // `onAdHidden`. `onCompleted` alone, such as after a skip, sends only `onAdHidden`.
        if (rewarded) {
          listener?.onUserRewarded(reward = reward)
        }
        listener?.onAdHidden()
      }

      override fun onFailed(unityAd: RewardedAd, error: UnityAdsError) {
        logger.e("Rewarded ad failed to show: ${error.message}")
        // A failed show never sends a reward or a hidden event, only the error.
        listener?.onAdError(error.toCloudXError())
      }

      override fun onStarted(unityAd: RewardedAd) {
        logger.d("Rewarded ad shown")
        listener?.onAdDisplayed()
        // Start of playback reports displayed and then impression.
        listener?.onAdImpression()
      }

      override fun onRewarded(unityAd: RewardedAd) {
        logger.d("Rewarded ad user earned reward")
        // Only records the reward. Delivery waits for `onCompleted`, so a reward that is never
        // followed by completion is not passed on.
        rewarded = true
      }
    })
  }
}
