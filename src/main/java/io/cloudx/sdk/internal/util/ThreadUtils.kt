/*
 * Supplies coroutine scopes and main-thread helpers for SDK code. Each scope from createScope gets
 * its own SupervisorJob, so one failing child does not cancel its siblings. It also gets an
 * exception handler that logs the throwable and, when an SDK instance exists, reports it to both
 * event trackers. runOnMain runs work inline on the main thread, or otherwise posts it through a
 * lazily created main-looper Handler.
 */
package io.cloudx.sdk.internal.util

import android.os.Handler
import android.os.Looper

import androidx.annotation.RestrictTo

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Provides [CoroutineScope] instances pre-configured with the appropriate [CoroutineDispatcher]
 * for IO and Main thread work within the CloudX SDK.
 *
 * Includes an uncaught [kotlinx.coroutines.CoroutineExceptionHandler] that logs and tracks
 * all unhandled exceptions.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object ThreadUtils {

    val MainDispatcher: CoroutineDispatcher = Dispatchers.Main
    val IODispatcher: CoroutineDispatcher = Dispatchers.IO

    private val mainHandler by lazy {
        Handler(Looper.getMainLooper())
    }

    fun createIOScope(tag: String): CoroutineScope = createScope(tag, IODispatcher)

    fun createMainScope(tag: String): CoroutineScope = createScope(tag, MainDispatcher)

    internal fun createScope(tag: String, dispatcher: CoroutineDispatcher = MainDispatcher): CoroutineScope {
        val handler = CoroutineExceptionHandler { _, throwable ->
            CXLogger.e(tag, "Uncaught coroutine exception", throwable)
            val errorName = "Uncaught coroutine exception in $tag: ${throwable.message ?: throwable::class.simpleName}"
            val errorReason = throwable.stackTraceToString()
            // runCatching stops an error raised while reporting from escaping the handler itself;
            // with no SDK instance, the ?. chain simply reports nothing.
            runCatching {
                CXSdk.getInstanceOrNull()?.sdkContext?.let {
                    it.eventTracker.trackError(errorName, errorReason)
                    it.eventTelemetryTracker.trackError(errorName, errorReason)
                }
            }
        }
        return CoroutineScope(SupervisorJob() + dispatcher + handler)
    }

    /**
     * Runs the specified [block] on the main thread if current thread is main
     * or posts it to the main thread's message queue.
     *
     * @param block The code block to execute.
     */
    fun runOnMain(block: () -> Unit) {
        // On the main thread the block finishes before runOnMain returns, whereas from any other
        // thread it runs later, after the call has already returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }
}
