package io.cloudx.sdk.internal.time

/** The clock telemetry stamps its entries with: wall time in ms, shifted by a known offset to the servers' clock. */
internal class TrustedClock(private val offsetMs: Long = 0L) {
    fun now(): Long = System.currentTimeMillis() + offsetMs
}
