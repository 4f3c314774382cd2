/*
 * Counts ad impressions per format in a map keyed by short strings, and reports them together with
 * the session's length. Both methods are synchronized on the tracker, so impressions tracked from
 * different threads are neither lost nor read half-updated. Duration is measured from the
 * tracker's construction, using the injected clock.
 */
package io.cloudx.sdk.internal.tracker

import io.cloudx.sdk.internal.AdType

internal data class SessionMetrics(
    val bannerImpressionCount: Float,
    val mrecImpressionCount: Float,
    val interstitialImpressionCount: Float,
    val rewardedImpressionCount: Float,
    val nativeImpressionCount: Float,
    val totalImpressionCount: Float,
    val durationSeconds: Long,
)

/** Counts the impressions of this session by format and times the session from the tracker's creation. */
internal class SessionMetricsTracker(private val clock: () -> Long = System::currentTimeMillis) {

    private val startMs = clock()
    private val counts = mutableMapOf<String, Float>()

    @Synchronized
    fun trackImpression(adType: AdType) {
        // The first matching branch wins, so MREC is checked ahead of the general Banner case.
        val key = when (adType) {
            is AdType.Banner.MREC -> "mrec"
            is AdType.Banner -> "banner"
            is AdType.Interstitial -> "interstitial"
            is AdType.Rewarded -> "rewarded"
            is AdType.Native -> "native"
        }
        counts[key] = (counts[key] ?: 0f) + 1f
    }

    /**
     * Formats never tracked read as 0. The total sums every key in the map, so it equals the five
     * counts added up. Seconds are truncated: 59,999 ms gives 59.
     */
    @Synchronized
    fun getMetrics(): SessionMetrics = SessionMetrics(
        bannerImpressionCount = counts["banner"] ?: 0f,
        mrecImpressionCount = counts["mrec"] ?: 0f,
        interstitialImpressionCount = counts["interstitial"] ?: 0f,
        rewardedImpressionCount = counts["rewarded"] ?: 0f,
        nativeImpressionCount = counts["native"] ?: 0f,
        totalImpressionCount = counts.values.sum(),
        durationSeconds = (clock() - startMs) / 1000,
    )
}
