/*
 * Runs a banner ad unit on a main-thread coroutine scope. A refresh loop loads an ad through the
 * loader, makes it the current banner, then waits on a visibility-aware timer before loading
 * again. Each successful load destroys the previous banner and starts fresh event collectors that
 * pass impressions, clicks, expands and collapses to the listeners. A post-load error from the
 * banner tears it down and restarts the loop. Per-cycle load durations go to both trackers, and a
 * one-shot MethodLoad metric is sent only for loads started through load().
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.toDto
import io.cloudx.sdk.internal.tracker.metrics.MetricsData
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsType
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The refresh loop is started from init, so building an instance begins loading without any
 * further call.
 */
internal class BannerManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<BannerAdapterWrapper>,
    bannerVisibility: StateFlow<Boolean>,
    private val refreshSeconds: Int,
    private val metricsTracker: MetricsTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
) : CloudXDestroyable {

    private val logger = CXLogger.forAdUnit(tag = "BannerManager", adUnitId = adUnitId)
    private val scope = ThreadUtils.createMainScope("BannerManager")

    /**
     * For example, a refreshSeconds of 30 gives a delay of 30000 ms between loads.
     */
    private val refreshDelayMillis = TimeUnit.SECONDS.toMillis(refreshSeconds.toLong())

    private var eventObserverJob: Job? = null      // for banner events
    private var refreshJob: Job? = null            // for refresh cycle

    private var currentBanner: BannerAdapterWrapper? = null

    var listener: CloudXAdViewListener? = null

    var revenueListener: CloudXAdRevenueListener? = null

    private val bannerRefreshTimer = BannerSuspendableTimer(bannerVisibility)

    /**
     * Zero means no manual load is being timed. load() arms this with compareAndSet, so repeated
     * calls keep the earliest start. recordMethodLoad resets it to zero, so each armed load is
     * reported once.
     */
    private val loadStartTimeMs = java.util.concurrent.atomic.AtomicLong(0L)

    init {
        startRefreshLoop()
    }

    /**
     * The event collectors are cancelled before the banner is destroyed, so no event from the old
     * banner reaches the listeners after it is gone.
     */
    private fun destroyCurrentBanner() {
        eventObserverJob?.cancel()
        eventObserverJob = null
        currentBanner?.let {
            logger.d("Destroying current banner")
            it.destroy()
        }
        currentBanner = null
    }

    private suspend fun loadBanner() {
        logger.d("Loading banner")
        // The auction id is read before loading, so a success clears the dedup entry of the
        // auction current at start. It may be null, and then nothing is cleared.
        val auctionId = adLoader.lastAuctionSnapshot.context?.auctionId

        try {
            when (val result = adLoader.load(loadStartTimeMs = loadStartTimeMs.get())) {
                is CXResult.Success -> {
                    val banner = result.value
                    bannerRefreshTimer.bypassVisibilityCheck = false  // visibility check re-enabled on success
                    if (auctionId != null) adLoader.clearAuctionDedup(auctionId)
                    // The old banner is destroyed only after a new one is ready, so a failed load
                    // leaves the previous banner shown and still observed.
                    destroyCurrentBanner()
                    recordMethodLoad(error = null)
                    listener?.onAdLoaded(banner.toDto())
                    observeBannerEvents(banner)
                }

                is CXResult.Failure -> {
                    bannerRefreshTimer.bypassVisibilityCheck = true   // bypass visibility check on failure
                    val error = result.error
                    recordMethodLoad(error = error)
                    listener?.onAdLoadFailed(adUnitId, error)
                }
            }
        } catch (c: CancellationException) {
            // The cancellation is rethrown so that cancelling refreshJob or the scope stops the
            // loop instead of being reported as a load failure.
            throw c
        } catch (t: Exception) {
            logger.e("Unexpected error during banner load", t)
            bannerRefreshTimer.bypassVisibilityCheck = true   // bypass visibility check on failure
            val error = t.toCloudXError()
            recordMethodLoad(error = error)
            listener?.onAdLoadFailed(adUnitId, error)
        }
    }

    /**
     * All five collectors are children of one job, so cancelling eventObserverJob stops every one
     * of them together.
     */
    private fun observeBannerEvents(banner: BannerAdapterWrapper) {
        logger.d("Observing new banner")
        currentBanner = banner
        eventObserverJob?.cancel()
        eventObserverJob = scope.launch {
            launch {
                banner.event
                    .filter { it == BannerAdapterWrapperEvent.Impression }
                    .collect {
                        logger.i("Banner impression")
                        revenueListener?.onAdRevenuePaid(banner.toDto())
                    }
            }

            launch {
                banner.event
                    .filter { it == BannerAdapterWrapperEvent.Click }
                    .collect {
                        logger.i("Banner clicked by user")
                        listener?.onAdClicked(banner.toDto())
                    }
            }

            launch {
                banner.event
                    .filter { it == BannerAdapterWrapperEvent.Expanded }
                    .collect {
                        logger.i("Banner expanded")
                        listener?.onAdExpanded(banner.toDto())
                    }
            }

            launch {
                banner.event
                    .filter { it == BannerAdapterWrapperEvent.Collapsed }
                    .collect {
                        logger.i("Banner collapsed")
                        listener?.onAdCollapsed(banner.toDto())
                    }
            }

            launch {
                // Only the first non-null error is acted on; this collector ends after it.
                val error = banner.lastErrorEvent.first { it != null }
                logger.w("Post-load banner error detected: $error - restarting refresh cycle")

                adLoader.clearAuctionDedup()
                // This call cancels the job running this block. startRefreshLoop is not a suspend
                // call and launches on the outer scope, so the restart still happens.
                destroyCurrentBanner()

                startRefreshLoop()
            }
        }
    }

    /**
     * Reports only when load() armed a start time; loads from init, the timer or an error restart
     * leave it at zero. For example, armed at 1000 ms and finished at 1450 ms gives a loadTimeMs
     * of 450.
     */
    private fun recordMethodLoad(error: CloudXError?) {
        val startMs = loadStartTimeMs.getAndSet(0L)
        if (startMs > 0) {
            val snapshot = adLoader.lastAuctionSnapshot
            metricsTelemetryTracker.track(
                TelemetryMetric.MethodLoad(
                    loadTimeMs = System.currentTimeMillis() - startMs,
                    auctionContext = snapshot.context,
                    auctionPayload = snapshot.auctionPayload,
                    error = error?.toTelemetryError(),
                )
            )
        }
    }

    /**
     * Cancelling the previous refreshJob first keeps a single loop alive, and a restart loads at
     * once rather than waiting out the remaining delay.
     */
    internal fun startRefreshLoop() {
        refreshJob?.cancel()
        refreshJob = scope.launch {
            this.ensureActive()

            var loadStartMark = TimeSource.Monotonic.markNow()
            loadBanner()

            while (true) {
                // The mark is reset just before each loadBanner, so this is the duration of the
                // load that just finished.
                val elapsedMs = loadStartMark.elapsedNow().inWholeMilliseconds
                metricsTracker.trackMethodCall(
                    MetricsType.Method.BannerRefresh,
                    MetricsData().durationMs(elapsedMs)
                )
                metricsTelemetryTracker.track(
                    TelemetryMetric.BannerRefresh(elapsedMs)
                )
                logger.d("Banner refresh scheduled in ${refreshSeconds}s")
                bannerRefreshTimer.awaitTimeout(refreshDelayMillis)
                // Checks for cancellation again after the wait, so a loop cancelled during the
                // wait does not start another load.
                this.ensureActive()
                loadStartMark = TimeSource.Monotonic.markNow()
                loadBanner()
            }
        }
    }

    /**
     * A manual load is refused while auto-refresh is on. Otherwise it restarts the loop, which
     * loads at once and then keeps waiting on the timer as usual.
     */
    fun load() {
        val autoRefreshEnabled = bannerRefreshTimer.isAutoRefreshEnabled()

        if (autoRefreshEnabled) {
            logger.w("Unable to load a new ad. Auto-refresh is enabled.")
            return
        }

        // compareAndSet keeps the earlier start time if a previous manual load has not been
        // recorded yet.
        loadStartTimeMs.compareAndSet(0L, System.currentTimeMillis())
        startRefreshLoop()
    }

    fun startAutoRefresh() {
        logger.i("Starting auto-refresh")
        bannerRefreshTimer.resume()
    }

    fun stopAutoRefresh() {
        logger.i("Stopping auto-refresh")
        bannerRefreshTimer.pause()
    }

    /**
     * The scope is cancelled first, so no collector or loop iteration can call listeners while the
     * rest is torn down.
     */
    override fun destroy() {
        scope.cancel()
        listener = null
        revenueListener = null
        adLoader.clearAuctionDedup()
        destroyCurrentBanner()
        bannerRefreshTimer.destroy()
    }
}
