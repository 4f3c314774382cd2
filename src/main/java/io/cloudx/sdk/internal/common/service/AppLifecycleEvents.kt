/*
 * Exposes process lifecycle events as a cold Flow. Each collector gets its own observer, which is
 * added on the main thread and removed when collection ends.
 */
package io.cloudx.sdk.internal.common.service

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn

internal fun processLifecycleEvents(): Flow<Lifecycle.Event> {
    return channelFlow {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        val observer = LifecycleEventObserver { _, event ->
            trySend(event)
        }
        // Adding the observer replays events up to the lifecycle's current state, so a new
        // collector sees those events first.
        lifecycle.addObserver(observer)
        awaitClose { lifecycle.removeObserver(observer) }
    }
    .buffer()
    .flowOn(Dispatchers.Main.immediate)
}
