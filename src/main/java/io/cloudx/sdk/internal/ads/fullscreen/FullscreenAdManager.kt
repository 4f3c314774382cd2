/*
 * Drives one fullscreen ad from load to display and turns its events into publisher callbacks.
 * load() launches a coroutine on a main scope that asks the loader for an ad, stores it as
 * currentAd and starts observe(). observe() runs one child coroutine that collects mapped events
 * and another that waits for the first non-null lastErrorEvent. show() sets isShown before handing
 * the activity to the wrapper. A Hide event and a post-load error both end in destroyCurrent(),
 * which clears currentAd and isShown so the next load() starts fresh.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.toDto
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * True only for a non-null job that is still active, so a null or completed load does not block
 * the next one.
 */
internal val Job?.isRunning: Boolean
  get() = (this?.isActive == true)

/**
 * Loads one fullscreen ad at a time through [adLoader], shows it once, and turns the wrapper's
 * events (mapped by [mapAdapterEvent]) into listener callbacks; an impression pays revenue.
 */
internal class FullscreenAdManager<W : FullscreenAdAdapterWrapper<E>, E>(
  tag: String,
  private val adUnitId: String,
  private val adFormat: CloudXAdFormat,
  private val adLoader: AdLoader<W>,
  private val mapAdapterEvent: E.(CloudXAd) -> FullscreenAdEvent?,
) {
  private val logger = CXLogger.forAdUnit(tag, adUnitId)
  private val scope = ThreadUtils.createMainScope(tag)
  private var listener: CloudXInterstitialListener? = null
  private var revenueListener: CloudXAdRevenueListener? = null
  private var loadJob: Job? = null
  // Kept apart from loadJob, so cancelling it stops event and error collection for the current ad
  // without touching an in-flight load.
  private var eventJob: Job? = null
  private var currentAd: W? = null
  // Set by show() and cleared only in destroyCurrent(). While it is true, load() is refused and
  // isAdReady() reports false.
  private var isShown = false

  fun setListener(listener: CloudXInterstitialListener?) { this.listener = listener }

  fun setRevenueListener(listener: CloudXAdRevenueListener?) { revenueListener = listener }

  fun load() {
    if (loadJob.isRunning) {
      logger.w("load() ignored: a load is already running")
      return
    }
    if (isShown) {
      logger.w("load() ignored: the current ad is showing")
      return
    }
    // A cached ad that is still ready is reported as loaded again instead of starting a new load.
    // The callback is posted to the scope rather than called inline.
    currentAd?.takeIf { it.isAdReady }?.let { ad ->
      scope.launch { listener?.onAdLoaded(ad.toDto()) }
      return
    }
    // Drops an ad that is no longer ready before loading, so its observers cannot fire alongside
    // the replacement.
    destroyCurrent()
    val startMs = System.currentTimeMillis()
    loadJob = scope.launch {
      when (val result = adLoader.load(startMs)) {
        is CXResult.Success -> {
          val ad = result.value
          // currentAd is set before the callback, so a show() called from inside onAdLoaded finds
          // the ad.
          currentAd = ad
          observe(ad)
          listener?.onAdLoaded(ad.toDto())
        }
        is CXResult.Failure -> listener?.onAdLoadFailed(adUnitId, result.error)
      }
    }
  }

  fun show(activity: Activity, placement: String?, customData: String?) {
    val ad = currentAd
    // Rejects a missing ad, one already shown, or one the wrapper no longer reports ready. The
    // failure carries a placeholder ad because no loaded ad backs it.
    if (ad == null || isShown || !ad.isAdReady) {
      val error = CloudXErrorCode.AD_NOT_READY.toCloudXError("No loaded ad to show for ad unit $adUnitId")
      logger.w(error.formattedMessage)
      scope.launch { listener?.onAdDisplayFailed(UnloadedErrorCloudXAd(adFormat, adUnitId, placement), error) }
      return
    }
    // Set before the wrapper's show, so a second show() or load() made meanwhile is refused.
    isShown = true
    ad.show(activity, placement, customData)
  }

  fun isAdReady(): Boolean = !isShown && currentAd?.isAdReady == true

  /** Extras are kept by the public ad object, whose snapshot the factory reads for every auction. */
  fun setExtraParameter(key: String, value: Any?) {
    logger.d("setExtraParameter($key) is read from the ad object's extras")
  }

  fun destroy() {
    scope.cancel()
    listener = null
    revenueListener = null
    destroyCurrent()
  }

  private fun observe(ad: W) {
    eventJob = scope.launch {
      // Each event is mapped with a fresh DTO, and events that map to null are ignored.
      launch {
        ad.event.collect { event ->
          val dto = ad.toDto()
          when (event.mapAdapterEvent(dto)) {
            FullscreenAdEvent.Show -> listener?.onAdDisplayed(dto)
            FullscreenAdEvent.Click -> listener?.onAdClicked(dto)
            FullscreenAdEvent.Impression -> revenueListener?.onAdRevenuePaid(dto)
            FullscreenAdEvent.Hide -> {
              listener?.onAdHidden(dto)
              // destroyCurrent cancels eventJob, the parent of this collector, so collection for
              // this ad stops after the Hide.
              destroyCurrent()
            }
            null -> Unit
          }
        }
      }
      launch {
        val error = ad.lastErrorEvent.first { it != null }!!
        logger.w("Ad error after load: ${error.formattedMessage}")
        // Only an error after show() reaches the listener as a display failure. Before that, the
        // ad is discarded with just a warning logged.
        if (isShown) listener?.onAdDisplayFailed(ad.toDto(), error)
        destroyCurrent()
      }
    }
  }

  // Observers are cancelled before the wrapper is destroyed, and the loader's auction dedup is
  // cleared only when an ad actually existed.
  private fun destroyCurrent() {
    eventJob?.cancel()
    eventJob = null
    currentAd?.let {
      it.destroy()
      adLoader.clearAuctionDedup()
    }
    currentAd = null
    isShown = false
  }
}
