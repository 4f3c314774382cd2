package io.cloudx.sdk.internal.ads

import qj.o0_2

/**
 * Exposes the most recent error event reported by the implementation.
 */
interface LastErrorEvent {
    val lastErrorEvent: o0_2
}
