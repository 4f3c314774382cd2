/*
 * Gives publishers an interstitial handle that can be used before the SDK finishes initializing.
 * Construction launches initJob, which waits for the Initialized state and validates the ad unit
 * against the config. It then either builds an InterstitialManager fed with the extras snapshot or
 * records adUnitError. load() and show() check the destroyed flag and the recorded error, then
 * delegate to the manager. A load() made while the manager is still missing waits on initJob
 * before delegating.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.config.validateInterstitialAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Interstitial Ad implementation for CloudX SDK.
 *
 * @param adUnitId The ad unit identifier
 */
internal class CXInterstitialAd(
  private val adUnitId: String
) : CloudXInterstitialAd {

  private val logger: CloudXLogger = CXLogger.forAdUnit("CXInterstitialAd", adUnitId)
  private val scope: CoroutineScope = ThreadUtils.createMainScope("CXInterstitialAd")
  /**
   * Written only by destroy(). The deferred load coroutine rechecks it after joining initJob, so a
   * destroyed ad does not start a load.
   */
  @Volatile
  private var isDestroyed = false
  /**
   * The manager receives a reference to snapshot rather than a copy, so later setExtraParameter
   * calls stay visible to it.
   */
  private val pubBidRequestExtras: PubBidRequestExtras = PubBidRequestExtras()

  /**
   * Forwards to the manager only once it exists. Before that the value waits here and the init
   * coroutine copies it in.
   */
  override var listener: CloudXInterstitialListener? = null
    set(value) {
      field = value
      interstitialManager?.setListener(value)
    }

  override var revenueListener: CloudXAdRevenueListener? = null
    set(value) {
      field = value
      interstitialManager?.setRevenueListener(value)
    }

  private var interstitialManager: InterstitialManager? = null

  /**
   * Set once when validation fails. From then on, load() and show() report this error instead of
   * delegating.
   */
  private var adUnitError: CloudXError? = null

  private val initJob: Job

  init {
    // Suspends on the init state flow, so an ad created before initialization completes just
    // waits. first() also returns at once when Initialized is already the current value.
    initJob = scope.launch {
      // Wait for SDK initialization
      val sdkContext = CXSdk.instance.initState
        .first { it is InitializationState.Initialized }
        .let { (it as InitializationState.Initialized).sdkContext }

      when (val result = sdkContext.config.validateInterstitialAdUnit(adUnitId)) {
        is CXResult.Success -> {
          val manager = sdkContext.interstitialManagerFactory.createInterstitialManager(
            result.value,
            pubBidRequestExtras::snapshot
          )
          // Copies any listeners set before the manager existed.
          manager.setListener(listener)
          manager.setRevenueListener(revenueListener)
          interstitialManager = manager
        }

        is CXResult.Failure -> {
          adUnitError = result.error
          logger.e(result.error.formattedMessage)
        }
      }
    }
  }

  override fun show(activity: Activity, placement: String?, customData: String?) {
    logger.i("show(activity)")

    val cloudxAdFormat = CloudXAdFormat.INTERSTITIAL
    if (guardDestroyed(isDestroyed, logger, "show")) return
    this.adUnitError?.let { error ->
      scope.launch {
        this@CXInterstitialAd.listener?.onAdDisplayFailed(
          UnloadedErrorCloudXAd(cloudxAdFormat, this@CXInterstitialAd.adUnitId, placement),
          error
        )
      }
      return
    }

    // With a manager present, its own checks decide the outcome, including the not-ready failure
    // callback.
    interstitialManager?.let { im ->
      im.show(activity, placement, customData)
      return
    }

    // Only the uninitialized case produces a callback here. Unlike load(), show() does not wait
    // for the manager.
    if (CXSdk.instance.initState.value !is InitializationState.Initialized) {
      val e = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
      logger.e(e.formattedMessage)
      scope.launch {
        listener?.onAdDisplayFailed(
          UnloadedErrorCloudXAd(cloudxAdFormat, this@CXInterstitialAd.adUnitId, placement),
          e
        )
      }
      return
    }
  }

  override fun destroy() {
    logger.i("destroy()")
    if (guardDestroyed(isDestroyed, logger, "destroy")) return
    // Marked first, so a deferred load coroutine that resumes later sees it and stops.
    isDestroyed = true
    // Cancelling initJob stops a pending wait for initialization, so no manager is built after
    // destroy. Cancelling the scope also drops any queued callbacks.
    initJob.cancel()
    scope.cancel()
    // Going through the property setters also clears the manager's listeners before it is
    // destroyed.
    listener = null
    revenueListener = null
    interstitialManager?.destroy()
    interstitialManager = null
  }

  /**
   * False until the init coroutine has created a manager.
   */
  override val isAdReady: Boolean
    get() = interstitialManager?.isAdReady ?: false

  override fun load() {
    logger.i("load()")
    if (guardDestroyed(isDestroyed, logger, "load")) return
    this.adUnitError?.let { error ->
      scope.launch { listener?.onAdLoadFailed(this@CXInterstitialAd.adUnitId, error) }
      return
    }

    val im = interstitialManager
    if (im == null) {
      // Uninitialized fails at once. Any other state defers the load until initJob completes.
      if (CXSdk.instance.initState.value is InitializationState.Uninitialized) {
        val e = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
        logger.e(e.formattedMessage)
        scope.launch { listener?.onAdLoadFailed(this@CXInterstitialAd.adUnitId, e) }
        return
      } else {
        // Wait until SDK/InterstitialManager is ready, then delegate to it
        scope.launch {
          // join() also returns when initJob was cancelled, so the destroyed flag, the error and
          // the manager are rechecked rather than assumed.
          initJob.join()
          if (isDestroyed) return@launch
          this@CXInterstitialAd.adUnitError?.let { error ->
            listener?.onAdLoadFailed(adUnitId, error)
            return@launch
          }

          val manager = interstitialManager
          if (manager != null) {
            manager.load()
          } else {
            val e = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
              "InterstitialManager unavailable after initialization"
            )
            logger.e(e.formattedMessage)
            listener?.onAdLoadFailed(adUnitId, e)
          }
        }
        return
      }
    }

    im.load()
  }

  override fun setExtraParameter(key: String, value: Any?) {
    // Stored in the shared extras object, where the manager sees it through the snapshot reference
    // it was given.
    pubBidRequestExtras.set(key, value)
  }
}
