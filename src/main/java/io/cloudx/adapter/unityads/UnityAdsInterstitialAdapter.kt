/*
 * Adapts a Unity Ads interstitial to the CloudX interstitial adapter contract. `load` first checks
 * that the SDK is initialized and that a placement id comes from `serverExtras`. It then requests
 * an ad using the bid markup `adm` and this adapter's mediation info. A successful result is
 * stored in `interstitialAd`, which `isAdReady` reports and `show` plays, so `load` must succeed
 * before `show` can. Unity's load and show callbacks become listener events. `show`, `destroy` or ad
 * expiry clears the stored ad.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle

import com.unity3d.ads.InterstitialAd
import com.unity3d.ads.InterstitialShowListener
import com.unity3d.ads.LoadConfiguration
import com.unity3d.ads.LoadListener
import com.unity3d.ads.MediationInfo
import com.unity3d.ads.ShowConfiguration
import com.unity3d.ads.ShowFinishState
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

class UnityAdsInterstitialAdapter(
  private val serverExtras: Bundle,
  private val adm: String,
  listener: CloudXInterstitialAdapterListener?,
  private val logger: CloudXLogger,
  private val sdkVersion: String,
) : CloudXInterstitialAdapter() {

  /**
   * Kept as a var so `destroy` can null it. Every callback calls it with `?.`, so events that
   * arrive after `destroy` are silently dropped.
   */
  private var listener: CloudXInterstitialAdapterListener? = listener
  /**
   * Non-null from a successful load until the ad is shown, expires or `destroy` runs.
   */
  private var interstitialAd: InterstitialAd? = null

  /**
   * Built anew for each load request; it carries the mediator name and the `sdkVersion` passed to
   * the constructor.
   */
  private fun mediationInfo(): MediationInfo {
    return MediationInfo(
      "cloudx",
      sdkVersion,
      AdapterVersion
    )
  }

  override fun destroy() {
    logger.d("Destroying interstitial ad")
    interstitialAd = null
    listener = null
  }

  /**
   * Readiness is only the presence of a stored ad, so expiry, `show` or `destroy` turns it false with no
   * separate flag.
   */
  override fun isAdReady(): Boolean = interstitialAd != null

  override fun load(params: CloudXAdapterLoadParams) {
    // Exits before any request is made; no ad is stored and the listener gets
    // `ADAPTER_NOT_INITIALIZED`.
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
    // Both a missing id and an empty string are rejected, as bad server extras.
    if (placementId.isNullOrEmpty()) {
      logger.e("Unity Ads placement ID is null or empty")
      listener?.onAdError(
        CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
          message = "Unity Ads placement ID is null or empty",
        )
      )
      return
    }

    logger.d("Loading interstitial ad for Unity Ads placement: $placementId")

    val loadConfig = LoadConfiguration.Builder(placementId)
      .withAdMarkup(adm)
      .withMediationInfo(mediationInfo())
      .build()

    // The result arrives asynchronously. Success needs a non-null ad and a null error; any other
    // mix, such as an ad together with an error, takes the failure branch.
    InterstitialAd.load(loadConfig, object : LoadListener<InterstitialAd> {
      override fun onAdLoaded(unityAd: InterstitialAd?, error: UnityAdsError?) {
        if (unityAd != null && error == null) {
          logger.d("Interstitial ad loaded for Unity Ads placement: $placementId")
          interstitialAd = unityAd

          // Set up expiration callback
          unityAd.setOnAdExpired { ad ->
            logger.d("Interstitial ad expired for Unity Ads placement: $placementId")
            interstitialAd = null
          }

          listener?.onAdLoaded()
        } else {
          logger.e("Interstitial ad failed to load for Unity Ads placement $placementId: ${error?.message}")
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
    // Reads the field once, so the null check and the show call use the same instance.
    val ad = interstitialAd
    if (ad == null) {
      logger.w("Interstitial ad not ready to show")
      listener?.onAdError(
        CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
          message = "Interstitial ad is not loaded or ready to play",
        )
      )
      return
    }

    logger.d("Showing interstitial ad")

    // A Unity ad plays once, so it is no longer ready once shown.
    interstitialAd = null
    val showConfig = ShowConfiguration.Builder().build()

    ad.show(params.activity, showConfig, object : InterstitialShowListener {
      override fun onClicked(unityAd: InterstitialAd) {
        logger.d("Interstitial ad clicked")
        listener?.onAdClicked()
      }

      override fun onCompleted(unityAd: InterstitialAd, state: ShowFinishState) {
        logger.d("Interstitial ad hidden, state: $state")
        // Reported as hidden whatever the finish state is, whether the ad finished or was skipped.
        listener?.onAdHidden()
      }

      override fun onFailed(unityAd: InterstitialAd, error: UnityAdsError) {
        logger.e("Interstitial ad failed to show: ${error.message}")
        listener?.onAdError(error.toCloudXError())
      }

      override fun onStarted(unityAd: InterstitialAd) {
        logger.d("Interstitial ad shown")
        // Playback start produces two events: displayed first, then impression.
        listener?.onAdDisplayed()
        listener?.onAdImpression()
      }
    })
  }
}
