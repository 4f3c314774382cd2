/*
 * Exposes the most recent CloudXError, or null, as a StateFlow.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import kotlinx.coroutines.flow.StateFlow

interface LastErrorEvent {
    val lastErrorEvent: StateFlow<CloudXError?>
}
