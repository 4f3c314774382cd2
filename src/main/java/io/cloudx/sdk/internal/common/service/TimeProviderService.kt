package io.cloudx.sdk.internal.common.service

import android.os.SystemClock

/** Clock access that tests can replace: wall time and time since boot, both in ms. */
internal open class TimeProviderService {
    open fun currentTime(): Long = System.currentTimeMillis()
    open fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()
}
