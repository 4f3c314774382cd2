package io.cloudx.sdk.internal.ads.nativead

import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.common.service.processLifecycleEvents
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.toDto
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Manages loading, rendering and lifecycle of a native ad for a single ad unit.
 *
 * [load] runs the [AdLoader] and, when a [CloudXNativeAdView] is supplied, populates it with
 * the loaded ad. [render] populates a view with the currently loaded ad. Click, impression,
 * close, expiration and adapter-error events are forwarded to the listeners.
 */
internal class NativeManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<NativeAdapterWrapper>,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val appLifecycleEvents: Flow<Lifecycle.Event> = processLifecycleEvents(),
) : CloudXDestroyable {

    private val logger = CXLogger.forAdUnit("NativeManager", adUnitId)

    var nativeAdListener: CloudXNativeAdListener? = null
    var revenueListener: CloudXAdRevenueListener? = null

    /** The currently loaded adapter wrapper, if any. */
    private var currentWrapper: NativeAdapterWrapper? = null

    private val scope: CoroutineScope = ThreadUtils.createMainScope("NativeManager")
    private var loadJob: Job? = null
    private var eventObserverJob: Job? = null
    private var isDestroyed = false
    // Pending expiration timer; null while paused or when no ad is loaded.
    private var expirationJob: Job? = null
    private var foregroundObserverJob: Job? = null

    // Set by load(), cleared once the load outcome is recorded. Used for the method-load duration.
    private val loadStartTimeMs = AtomicLong(0L)

    companion object {
        // 3,600,000 ms is one hour.
        private const val EXPIRATION_TIMEOUT_MS = 3_600_000L
    }

    // Elapsed-realtime instant at which the current ad expires; 0 when no timer is armed.
    private var expirationDeadlineElapsed = 0L

    /**
     * Tears down lifecycle observers and the currently-loaded wrapper.
     */
    private fun destroyCurrent() {
        eventObserverJob?.cancel()
        eventObserverJob = null
        expirationJob?.cancel()
        expirationJob = null
        foregroundObserverJob?.cancel()
        foregroundObserverJob = null
        // Reset (not just cancel) so the foreground observer can't resume a stale deadline.
        expirationDeadlineElapsed = 0L
        currentWrapper?.destroy()
        currentWrapper = null
    }

    override fun destroy() {
        isDestroyed = true
        // Clears the auction dedup state before the ad is torn down, as destroyAd and the
        // post-load error path also do.
        adLoader.clearAuctionDedup()
        destroyCurrent()
        nativeAdListener = null
        revenueListener = null
        // Cancelling the scope also stops an in-flight load, so no load callback fires after
        // destroy.
        scope.cancel()
    }

    /**
     * Destroys the currently loaded ad if it belongs to the same ad unit as [ad].
     */
    fun destroyAd(ad: CloudXAd) {
        val wrapper = currentWrapper
        // Only the ad unit is compared, so any ad of this manager's unit destroys the current
        // wrapper.
        if (wrapper != null && wrapper.adUnitId == ad.adUnitId) {
            adLoader.clearAuctionDedup()
            destroyCurrent()
        }
    }

    @Suppress("DEPRECATION")
    protected fun finalize() {
        // This only logs a warning; no resources are released here.
        if (!isDestroyed) {
            CXLogger.w(
                "NativeManager",
                "NativeManager for $adUnitId was garbage-collected without destroy() being called. " +
                        "Always call destroy() to release ad resources."
            )
        }
    }

    /**
     * Loads a native ad.
     *
     * - When [adView] is non-null, its child views are populated from the loaded native ad.
     * - When [adView] is null, only the load callback fires; the caller renders the ad
     *   itself using the [CloudXNativeAd] fields.
     *
     * Errors, including a call while a load is already in progress, are reported via
     * [CloudXNativeAdListener.onNativeAdLoadFailed].
     */
    fun load(adView: CloudXNativeAdView?) {
        // Sets the start time only when none is pending, so a rejected second call never
        // overwrites the running load's start and the duration is measured from the first call.
        loadStartTimeMs.compareAndSet(0L, System.currentTimeMillis())
        if (loadJob?.isActive == true) {
            val error = toCloudXError(
                CloudXErrorCode.AD_NOT_READY,
                "Native ad is already loading for ad unit $adUnitId"
            )
            logger.w(error.formattedMessage)
            // The running load's start time is left intact, so its duration is still recorded when
            // it finishes.
            nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
            return
        }

        logger.i("Loading native ad")
        // Captured before launching so it refers to the auction preceding this load.
        val previousAuctionId = adLoader.lastAuctionSnapshot.context?.auctionId
        loadJob = scope.launch {
            try {
                when (val result = adLoader.load(loadStartTimeMs.get())) {
                    is CXResult.Success -> {
                        val wrapper = result.value
                        // Clear the previous auction's dedup marker before replacing the ad.
                        previousAuctionId?.let { adLoader.clearAuctionDedup(it) }
                        // Must run before the new wrapper is assigned, because it clears
                        // currentWrapper and cancels the old wrapper's observers and timers.
                        destroyCurrent()
                        currentWrapper = wrapper
                        observeEvents(wrapper)
                        // The expiration hour starts at load, not at render, so an ad kept
                        // unrendered still expires on schedule.
                        startExpirationTimer(wrapper)
                        observeForegroundState(wrapper)
                        // With no view, the ad stays loaded for a later render() call.
                        if (adView != null) {
                            // Rendering failed and was already reported; drop the pending load time.
                            if (!renderIntoView(wrapper, adView)) {
                                // The render failure was already reported, so clearing the start
                                // time stops a load metric from being recorded.
                                loadStartTimeMs.set(0L)
                                return@launch
                            }
                        }
                        recordMethodLoad(null)
                        val ad = wrapper.toDto()
                        // adView may be null here when the caller renders the ad itself.
                        nativeAdListener?.onNativeAdLoaded(adView, ad)
                    }

                    is CXResult.Failure -> {
                        val error = result.error
                        logger.e("Native ad load failed: ${error.formattedMessage}", error.cause)
                        recordMethodLoad(error)
                        nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that destroy() cancelling the scope is never
                // reported to the listener as a load failure.
                throw e
            } catch (e: Exception) {
                logger.e("Unexpected error during native ad load", e)
                val error = toCloudXError(e)
                recordMethodLoad(error)
                nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
            }
        }
    }

    /**
     * Populates [adView] with the currently loaded ad.
     *
     * [ad] must match the loaded ad (ad unit, network and revenue). When no ad is loaded or
     * [ad] doesn't match, `onNativeAdLoadFailed` is reported. If the loaded ad has expired,
     * `onNativeAdExpired` is reported instead.
     */
    fun render(
        adView: CloudXNativeAdView,
        ad: CloudXAd,
    ) {
        val wrapper = currentWrapper
        if (wrapper == null) {
            val error = toCloudXError(
                CloudXErrorCode.AD_NOT_READY,
                "render() called but no ad is loaded"
            )
            logger.e(error.formattedMessage)
            nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
            return
        }

        val currentAd = wrapper.toDto()
        // The loaded ad is matched by these three values only, so a different ad object with equal
        // values is accepted.
        if (ad.adUnitId != currentAd.adUnitId || ad.networkName != currentAd.networkName || ad.revenue != currentAd.revenue) {
            val error = toCloudXError(
                CloudXErrorCode.AD_NOT_READY,
                "render() called with a stale or mismatched ad object"
            )
            logger.e(error.formattedMessage)
            nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
            return
        }

        // A null native ad skips the expiry check; renderIntoView then reports the missing assets
        // instead.
        if (wrapper.loadedNativeAd?.isExpired ?: false) {
            val error = toCloudXError(
                CloudXErrorCode.ADAPTER_AD_EXPIRED,
                "Native ad is expired and cannot be rendered"
            )
            logger.e(error.formattedMessage)
            nativeAdListener?.onNativeAdExpired(currentAd)
            return
        }

        // The result is ignored because renderIntoView already reports its own failure.
        renderIntoView(wrapper, adView)
    }

    /**
     * Reports the load duration together with the last auction snapshot. Does nothing when no
     * load start time is pending, so each load is recorded at most once.
     */
    private fun recordMethodLoad(error: CloudXError?) {
        // Takes and clears the start time in one step, so the success and failure paths can't both
        // record the same load.
        val start = loadStartTimeMs.getAndSet(0L)
        if (start <= 0L) return
        val snapshot = adLoader.lastAuctionSnapshot
        TelemetryMetricsCollector.instance.track(
            TelemetryMetric.MethodLoad(
                System.currentTimeMillis() - start,
                snapshot.context,
                snapshot.auctionPayload,
                error?.toTelemetryError()
            )
        )
    }

    private fun renderIntoView(
        wrapper: NativeAdapterWrapper,
        adView: CloudXNativeAdView,
    ): Boolean {
        val nativeAd = wrapper.loadedNativeAd
        if (nativeAd == null) {
            // No native assets to show; fail rather than leave the developer with an empty template.
            val error = toCloudXError(
                CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS,
                "Cannot render: native ad assets not available"
            )
            logger.e(error.formattedMessage)
            nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
            return false
        }
        populateViewWithAssets(adView, nativeAd)
        // Arm click/impression tracking. A failure is logged but not treated as a render
        // failure, since the assets are already populated.
        if (!nativeAd.prepareForInteraction(buildClickableViews(adView), adView)) {
            logger.e("prepareForInteraction returned false — click/impression tracking may not work for ad unit $adUnitId")
        }
        return true
    }

    /**
     * Builds the list of views registered with the adapter as clickable.
     */
    private fun buildClickableViews(adView: CloudXNativeAdView): List<View> = listOfNotNull(
        adView.callToActionView,
        adView.titleView,
        adView.bodyView,
        adView.iconView,
        adView.mediaContentViewGroup,
        adView.advertiserView,
    )

    private fun populateViewWithAssets(adView: CloudXNativeAdView, nativeAd: CloudXNativeAd) {
        // Null fields become empty strings so that text from an earlier render is cleared when the
        // view is reused.
        adView.titleView?.text = nativeAd.title ?: ""
        adView.bodyView?.text = nativeAd.body ?: ""
        adView.advertiserView?.text = nativeAd.advertiser ?: ""
        (adView.callToActionView as? TextView)?.text = nativeAd.callToAction ?: ""
        // Hide the CTA slot when there's no call-to-action text so it doesn't render
        // as an empty button.
        adView.callToActionView?.visibility =
            if (nativeAd.callToAction != null) View.VISIBLE else View.GONE

        val iconDrawable = nativeAd.icon?.drawable
        if (iconDrawable != null) {
            adView.iconView?.setImageDrawable(iconDrawable)
            adView.iconView?.visibility = View.VISIBLE
        } else {
            adView.iconView?.visibility = View.GONE
        }

        // Attach the adapter-supplied content View.
        val mediaView = nativeAd.mediaView
        val mediaContainer = adView.mediaContentViewGroup
        if (mediaView != null && mediaContainer != null) {
            mediaContainer.removeAllViews()
            (mediaView.parent as? ViewGroup)?.removeView(mediaView)
            mediaContainer.addView(mediaView)
            mediaContainer.visibility = View.VISIBLE
        } else {
            // Removes media from an earlier render so a reused view doesn't keep showing the
            // previous ad's content.
            mediaContainer?.removeAllViews()
            mediaContainer?.visibility = View.GONE
        }

        // Attach the adapter-supplied AdChoices view.
        val optionsView = nativeAd.optionsView
        val optionsContainer = adView.optionsContentViewGroup
        if (optionsView != null && optionsContainer != null) {
            optionsContainer.removeAllViews()
            (optionsView.parent as? ViewGroup)?.removeView(optionsView)
            optionsContainer.addView(optionsView)
            optionsContainer.visibility = View.VISIBLE
        } else {
            optionsContainer?.removeAllViews()
            optionsContainer?.visibility = View.GONE
        }

        // Fill the star-rating container with an SDK-built RatingBar; hide it when the
        // adapter didn't report a rating.
        val rating = nativeAd.starRating
        val ratingContainer = adView.starRatingContentViewGroup
        if (rating != null && ratingContainer != null) {
            try {
                ratingContainer.removeAllViews()
                val ratingBar = RatingBar(ratingContainer.context, null, android.R.attr.ratingBarStyleSmall)
                ratingBar.numStars = 5
                // Example: a rating of 4.5 fills four and a half of the five stars.
                ratingBar.rating = rating.toFloat()
                ratingBar.setIsIndicator(true) // disable user interaction
                ratingContainer.addView(ratingBar)
                ratingContainer.visibility = View.VISIBLE
            } catch (e: Exception) {
                logger.w("Failed to create star rating view: ${e.message}")
                ratingContainer.visibility = View.GONE
            }
        } else {
            ratingContainer?.visibility = View.GONE
        }
    }

    /**
     * Starts the one-hour expiration timer for [wrapper] and records its deadline so the
     * timer can be paused and resumed across background/foreground transitions.
     */
    private fun startExpirationTimer(wrapper: NativeAdapterWrapper) {
        expirationJob?.cancel()
        // Elapsed realtime is used so wall-clock changes can't shorten or extend the hour; the
        // deadline is what lets a pause resume with the remaining time.
        expirationDeadlineElapsed = timeProvider.elapsedRealtime() + EXPIRATION_TIMEOUT_MS
        expirationJob = scope.launch {
            delay(EXPIRATION_TIMEOUT_MS)
            // Don't fire if a newer ad has replaced this one.
            if (currentWrapper === wrapper) {
                logger.i("Native ad expired after ${EXPIRATION_TIMEOUT_MS / 1000}s")
                nativeAdListener?.onNativeAdExpired(wrapper.toDto())
            }
        }
    }

    /**
     * Observes app lifecycle events and pauses the expiration timer while the app is
     * backgrounded, resuming it with the remaining time on return to the foreground.
     */
    private fun observeForegroundState(wrapper: NativeAdapterWrapper) {
        foregroundObserverJob?.cancel()
        foregroundObserverJob = scope.launch {
            appLifecycleEvents.collect { event ->
                // Ignore events once a newer ad has replaced this one.
                if (currentWrapper !== wrapper) return@collect
                when (event) {
                    Lifecycle.Event.ON_STOP -> pauseExpirationTimer()
                    // A null job with a non-zero deadline only happens after a pause; a running
                    // timer keeps the job non-null, so ON_START cannot arm a duplicate.
                    Lifecycle.Event.ON_START -> if (expirationJob == null && expirationDeadlineElapsed > 0L) {
                        // Resume only a timer that was armed and then paused.
                        resumeExpirationTimer(wrapper)
                    }
                    else -> Unit
                }
            }
        }
    }

    private fun pauseExpirationTimer() {
        val job = expirationJob
        // Once the timer has fired, the job is inactive but still non-null, so pausing is a no-op
        // and a later ON_START never arms a second expiration.
        if (job == null || !job.isActive) return
        job.cancel()
        expirationJob = null
        // Keeps the stored deadline — resumeExpirationTimer re-arms it with the remaining time.
        logger.d("Expiration timer paused (app backgrounded)")
    }

    private fun resumeExpirationTimer(wrapper: NativeAdapterWrapper) {
        // Example: deadline 10,000,000 and now 9,400,000 give 600,000 ms, so expiration fires 600
        // s after returning to the foreground.
        val remaining = expirationDeadlineElapsed - timeProvider.elapsedRealtime()
        // The timer already elapsed in the background, so expiration is reported immediately
        // instead of being re-armed.
        if (remaining <= 0L) {
            // Expired while backgrounded — fire `onNativeAdExpired` now rather than waiting
            // for the (already-elapsed) timer.
            logger.i("Native ad expired while backgrounded")
            // Cleared so that a later ON_START doesn't report the same expiration again.
            expirationDeadlineElapsed = 0L
            nativeAdListener?.onNativeAdExpired(wrapper.toDto())
            return
        }
        expirationJob = scope.launch {
            delay(remaining)
            if (currentWrapper === wrapper) {
                logger.i("Native ad expired after ${EXPIRATION_TIMEOUT_MS / 1000}s")
                nativeAdListener?.onNativeAdExpired(wrapper.toDto())
            }
        }
        logger.d("Expiration timer resumed — ${remaining / 1000}s remaining")
    }

    /**
     * Forwards the wrapper's impression, click, close and expiration events to the listeners,
     * and destroys the ad on the first post-load adapter error.
     */
    private fun observeEvents(wrapper: NativeAdapterWrapper) {
        eventObserverJob?.cancel()
        // Started undispatched so the collector is subscribed before render's prepareForInteraction,
        // whose impression the wrapper may emit at once.
        eventObserverJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Forward adapter events to the listeners.
            launch(start = CoroutineStart.UNDISPATCHED) {
                wrapper.event.collect { event ->
                    when (event) {
                        is NativeAdapterWrapperEvent.Impression -> {
                            logger.i("Native ad impression")
                            // Revenue is reported on each impression event, not at load time.
                            revenueListener?.onAdRevenuePaid(wrapper.toDto())
                        }

                        is NativeAdapterWrapperEvent.Click -> {
                            logger.i("Native ad clicked")
                            nativeAdListener?.onNativeAdClicked(wrapper.toDto())
                        }

                        is NativeAdapterWrapperEvent.Closed -> {
                            logger.i("Native ad closed via AdChoices opt-out")
                            nativeAdListener?.onNativeAdClosed(wrapper.toDto())
                        }

                        is NativeAdapterWrapperEvent.Expired -> {
                            logger.i("Native ad expired")
                            nativeAdListener?.onNativeAdExpired(wrapper.toDto())
                        }

                        is NativeAdapterWrapperEvent.Error -> {
                            // Only logged here; the teardown for an error is done by the
                            // lastErrorEvent collector below.
                            logger.w("Native ad error: ${event.error.formattedMessage}")
                        }

                        // Loading is handled in load().
                        is NativeAdapterWrapperEvent.NativeAdLoaded -> Unit
                    }
                }
            }

            // Report the first post-load adapter error and destroy the ad.
            launch {
                // Suspends until the wrapper reports its first non-null error; a wrapper that
                // never errors leaves this coroutine waiting until it is cancelled.
                val error = wrapper.lastErrorEvent.first { it != null } ?: return@launch
                // An error from a wrapper already replaced by a newer load must not tear down the
                // new ad.
                if (currentWrapper !== wrapper) return@launch
                logger.e("Post-load adapter error: ${error.formattedMessage} — destroying native ad")
                nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
                adLoader.clearAuctionDedup()
                // The listener is notified before teardown; destroyCurrent cancels
                // eventObserverJob, the parent of this coroutine, so nothing after it runs.
                destroyCurrent()
            }
        }
    }
}
