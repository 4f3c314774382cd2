package io.cloudx.sdk.internal.util

import androidx.annotation.RestrictTo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Convenience function to execute [block] on [ThreadUtils.IODispatcher].
 *
 * @param block Suspending block to run.
 * @return Result of [block].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
suspend inline fun <T> withIOContext(noinline block: suspend CoroutineScope.() -> T): T =
    withContext(ThreadUtils.IODispatcher, block)

/**
 * Convenience function to execute [block] on [ThreadUtils.MainDispatcher].
 *
 * @param block Suspending block to run.
 * @return Result of [block].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
suspend inline fun <T> withMainContext(noinline block: suspend CoroutineScope.() -> T): T =
    withContext(ThreadUtils.MainDispatcher, block)
