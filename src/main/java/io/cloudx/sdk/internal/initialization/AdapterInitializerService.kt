/*
 * Resolves adapter factories for the configured bidders on an IO context, then starts one
 * coroutine per bidder that has an initializer, each waiting for its adapter's listener callback
 * under that bidder's timeout. Success, reported failure, thrown exception and timeout all become
 * a CXResult, whose duration and error go to both the metrics tracker and the telemetry tracker.
 * An aggregate telemetry metric is recorded only after every launched coroutine finishes. An
 * adapter's failure is only logged and tracked; the returned result still succeeds, and only a
 * factory resolution failure ends the run early.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.tracker.metrics.MetricsData
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsType
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainContext
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.time.TimeSource
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Resolves adapter factories, then initializes each one with per-bidder timeout and metrics tracking.
 */
internal class AdapterInitializerService(
    private val adapterResolver: AdapterFactoryResolver = AdapterFactoryResolver()
) {
    private val logger = CXLogger.forComponent(component = "AdapterInitializerService")

    /**
     * Resolves adapter factories and initializes adapters in parallel.
     * Returns [CXResult.Failure] immediately if the adapter factories can't be resolved.
     */
    suspend fun resolveAndInitialize(
        context: Context,
        bidders: Map<AdNetwork, Config.Bidder>,
        metricsTracker: MetricsTracker,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        testMode: Boolean,
    ): CXResult<AdapterFactories> {
        val factoriesResult = withIOContext {
            adapterResolver.resolveAdapterFactories(bidders.keys, metricsTelemetryTracker)
        }
        // A resolution failure is returned unchanged, so no adapter starts and no aggregate metric
        // is recorded.
        if (factoriesResult is CXResult.Failure) return factoriesResult
        val factories = factoriesResult.requireSuccess()

        // Counts only initializers whose network is also a configured bidder, e.g. bidders A, B, C
        // with initializers for A, B and D gives 2.
        val activeCount = factories.initializers.count { it.key in bidders }
        // The mark is taken before the call, which returns only after all adapter coroutines have
        // joined, so the elapsed time covers the slowest adapter or its timeout.
        val startTime = TimeSource.Monotonic.markNow()
        initializeAdapters(context, bidders, factories, metricsTracker, metricsTelemetryTracker, testMode)
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterInitAll(startTime.elapsedNow().inWholeMilliseconds, activeCount)
        )

        return factories.toSuccess()
    }

    /**
     * Initializes adapters in parallel, one coroutine per bidder, applying per-bidder timeouts.
     */
    private suspend fun initializeAdapters(
        context: Context,
        bidders: Map<AdNetwork, Config.Bidder>,
        factories: AdapterFactories,
        metricsTracker: MetricsTracker,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        testMode: Boolean,
    ) {
        val initializers = factories.initializers
        logger.i("Initializing adapters for: ${bidders.keys.map { it.networkName }.sorted().joinToString()}")

        // coroutineScope does not return until every child launched inside it has completed.
        coroutineScope {
            bidders.map { (adNetwork, bidderConfig) ->
                val adapterInitializer = initializers[adNetwork] ?: run {
                    logger.w("No initializer found for $adNetwork")
                    return@map null
                }
                launch {
                    val startTime = TimeSource.Monotonic.markNow()
                    // A missing timeout becomes Long.MAX_VALUE, which leaves the wait effectively
                    // unbounded.
                    val initTimeout = bidderConfig.initTimeoutMs ?: Long.MAX_VALUE
                    logger.i(message = "Initializing adapter for $adNetwork")
                    // awaitAdapterInit always returns a non-null CXResult, so null here means only
                    // a timeout; e.g. initTimeoutMs 5000 with an adapter that never calls back
                    // yields a failure reading "timed out after 5000ms".
                    val result = withTimeoutOrNull(initTimeout) {
                        awaitAdapterInit(
                            initializer = adapterInitializer,
                            context = context,
                            serverExtras = bidderConfig.initData,
                            testMode = testMode,
                            adNetwork = adNetwork
                        )
                    } ?: CloudXErrorCode.ADAPTER_INITIALIZATION_TIMEOUT.toFailure(
                        "Adapter initialization timed out after ${initTimeout}ms"
                    )
                    // Measured after the timeout check, so a timed-out adapter reports roughly its
                    // timeout value.
                    val durationMs = startTime.elapsedNow().inWholeMilliseconds
                    val error = result.failureOrNull()
                    error?.let {
                        logger.e("Failed to initialize adapter for $adNetwork: ${it.formattedMessage}", it.cause)
                    }
                    // Runs for success, failure and timeout alike; error is null only on success.
                    trackAdapterInit(metricsTracker, metricsTelemetryTracker, adNetwork, durationMs, error)
                }
            }.filterNotNull().joinAll()
        }
    }

    /**
     * Tracks the outcome of a single adapter initialization to both the metrics tracker and
     * the telemetry tracker.
     */
    private fun trackAdapterInit(
        metricsTracker: MetricsTracker,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        adNetwork: AdNetwork,
        durationMs: Long,
        error: CloudXError?,
    ) {
        // The error is attached to the metrics data only when initialization failed.
        val data = MetricsData()
            .durationMs(durationMs)
            .adNetwork(adNetwork)
            .also { d -> error?.let { d.error(it) } }

        metricsTracker.trackNetworkCall(MetricsType.Network.AdapterInit, data)
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterInit(adNetwork.networkName, durationMs, error?.toTelemetryError())
        )
    }

    /**
     * Initializes a single adapter, suspending until it reports a result via [CloudXAdapterInitListener].
     */
    private suspend fun awaitAdapterInit(
        initializer: CloudXAdapterInitializer,
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        adNetwork: AdNetwork,
    ): CXResult<Unit> {
        // The timeout cancels this suspension, which leaves the continuation inactive so that late
        // listener calls are ignored.
        suspend fun initialize(): CXResult<Unit> = suspendCancellableCoroutine { continuation ->
            val params = AdapterParamsFactory.createInitParams(
                context,
                serverExtras,
                testMode,
                object : CloudXAdapterInitListener {
                    // The isActive check stops a second callback, or one arriving after a timeout,
                    // from resuming the continuation again, which would throw.
                    override fun onInitialized() {
                        if (continuation.isActive) continuation.resume(Unit.toSuccess())
                    }

                    override fun onInitializationFailed(error: CloudXError) {
                        if (continuation.isActive) continuation.resume(CXResult.Failure(error))
                    }
                },
                logTag = "${adNetwork}AdapterInitializer"
            )

            // An adapter may throw synchronously instead of calling its listener; a
            // non-cancellation exception becomes a failure unless a callback has already resumed
            // the continuation.
            try {
                initializer.initialize(params)
            } catch (e: CancellationException) {
                // Rethrow cancellation so the coroutine machinery can stop this coroutine properly.
                throw e
            } catch (e: Exception) {
                if (continuation.isActive) {
                    continuation.resume(e.toCloudXError().toFailure())
                }
            }
        }

        // The adapter's thread requirement picks the dispatcher; any other value runs initialize
        // in the caller's current context.
        return when (initializer.initThreadRequirement) {
            CloudXAdapterThreadRequirement.MAIN -> withMainContext { initialize() }
            CloudXAdapterThreadRequirement.BACKGROUND -> withIOContext { initialize() }
            else -> initialize()
        }
    }
}
