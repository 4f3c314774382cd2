/*
 * Keeps reporting the media stream (STREAM_MUSIC) volume as a percentage by registering a
 * ContentObserver on every system setting. Each observer callback, plus one call from start, runs
 * reportVolumeIfChanged. That method drops calls that arrive too soon or that carry an unchanged
 * value, and otherwise hands the new value to the callback. The timestamp and last-value fields
 * are shared between start and the observer path.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.provider.Settings
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger

/**
 * Tracks system media volume changes via a [ContentObserver] and reports them
 * as a 0-100 percentage via [onVolumeChanged].
 *
 * Rapid successive changes are coalesced into at most one notification
 * per [COALESCE_INTERVAL_MS].
 *
 * Reports the current volume immediately on [start].
 */
internal class AudioVolumeTracker(
    private val context: Context,
    private val mainHandler: Handler,
    private val onVolumeChanged: (Float) -> Unit,
) {
    private val logger: CloudXLogger = CXLogger.forComponent("AudioVolumeTracker")

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private var isObserving: Boolean = false
    private var lastReportTimeMs: Long = 0L
    /**
     * Percentages are never negative, so -1 guarantees the first computed value is reported.
     */
    private var lastReportedVolume: Float = -1f

    /**
     * Fires for any change under Settings.System, not only volume, which is why the value is
     * compared before it is reported; callbacks run on mainHandler's thread.
     */
    private val volumeObserver = object : ContentObserver(mainHandler) {
        override fun onChange(selfChange: Boolean) {
            reportVolumeIfChanged()
        }
    }

    fun start() {
        if (isObserving) return
        isObserving = true
        // Resetting both fields lets the immediate report in start pass the interval and equality
        // checks, even after a stop/start cycle.
        lastReportedVolume = -1f
        lastReportTimeMs = 0L

        context.contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI,
            true,
            volumeObserver,
        )

        // Report current volume immediately
        reportVolumeIfChanged()
        logger.d("Audio volume tracking started")
    }

    fun stop() {
        if (!isObserving) return
        isObserving = false

        context.contentResolver.unregisterContentObserver(volumeObserver)
        logger.d("Audio volume tracking stopped")
    }

    private fun reportVolumeIfChanged() {
        val now = System.currentTimeMillis()
        // With the last report at 1000 ms, a call at 1050 ms returns here without reading the
        // volume, and that change is only reported if another onChange arrives later.
        if (now - lastReportTimeMs < COALESCE_INTERVAL_MS) return

        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Guards the division below against a zero maximum.
        if (maxVolume == 0) return

        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // For example, 7 of 15 gives 46.67.
        val volumePercent = (currentVolume.toFloat() / maxVolume) * 100f

        // Skip if the volume hasn't actually changed
        if (volumePercent == lastReportedVolume) return

        lastReportedVolume = volumePercent
        // The time is stored only on an actual report, so unchanged checks do not extend the
        // window.
        lastReportTimeMs = now
        onVolumeChanged(volumePercent)
    }

    companion object {
        private const val COALESCE_INTERVAL_MS = 100L
    }
}
