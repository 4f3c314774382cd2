/*
 * Merges the events of every provider that subscribes successfully into one shared flow. subscribe
 * asks each provider in turn to subscribe. On success it launches a collector in scope that
 * re-emits that provider's events into events; failures are logged and skipped. unsubscribe later
 * asks each provider to stop, logging any failure.
 */
package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Service that aggregates ILRD events from multiple platform providers.
 */
internal class IlrdService(
    private val providers: Map<IlrdProvider.Platform, IlrdProvider>,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("IlrdService"),
) {
    private val logger = CXLogger.forComponent(TAG)

    /**
     * Default settings give no replay and no buffer: emit suspends the forwarding coroutine until
     * every current collector takes the value, and with no collector the value is dropped.
     */
    private val _events = MutableSharedFlow<IlrdProviderEvent>()
    val events: SharedFlow<IlrdProviderEvent> = _events.asSharedFlow()

    fun subscribe(): CXResult<Unit> {
        var subscribed = false

        providers.values.forEach { provider ->
            when (val result = provider.subscribe()) {
                is CXResult.Success -> {
                    provider.events.onEach(_events::emit).launchIn(scope)
                    subscribed = true
                }
                is CXResult.Failure -> {
                    logger.w("ILRD provider ${provider.platform} failed to subscribe: ${result.error.formattedMessage}")
                }
            }
        }

        // Any single provider subscribing counts as success, so two failures out of three still
        // succeed; an empty provider map or all failures yields INTERNAL_ERROR.
        return if (subscribed) {
            Unit.toSuccess()
        } else {
            CloudXErrorCode.INTERNAL_ERROR.toFailure("All ILRD providers failed to subscribe")
        }
    }

    fun unsubscribe() {
        // Every provider is asked even after one fails; failures are only logged and the caller
        // gets no result.
        providers.values.forEach { provider ->
            val result = provider.unsubscribe()
            if (result is CXResult.Failure) {
                logger.w("ILRD provider ${provider.platform} failed to unsubscribe: ${result.error.formattedMessage}")
            }
        }
    }

    companion object {
        private const val TAG = "IlrdService"
    }
}
