/*
 * Collects per-network key-value extras for a bid request by asking each registered adapter
 * provider concurrently, then merges only the networks that succeed. collect times the whole run
 * and reports one aggregate telemetry metric. collectBidRequestExtras starts one coroutine per
 * provider, applies that network's timeout and reports a per-network metric. awaitBidRequestExtras
 * turns the provider's listener callback into a suspending result, running it on the thread the
 * provider asks for. Failures and timeouts are logged and tracked, but left out of the returned
 * map.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasListener
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.tracker.metrics.MetricsData
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracking
import io.cloudx.sdk.internal.tracker.metrics.MetricsType
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainContext
import kotlin.coroutines.resume
import kotlin.time.TimeSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds the providers and their per-network timeouts, keyed by AdNetwork. Either tracker may be
 * null, and a null tracker simply skips its reporting.
 */
internal class AdapterBidRequestExtrasCollector(
    private val context: Context,
    private val providers: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
    private val timeoutsMs: Map<AdNetwork, Long> = emptyMap(),
    private val metricsTracker: MetricsTracking? = null,
    private val metricsTelemetryTracker: MetricsTelemetryTracker? = null
) {
    suspend fun collect(adFormat: CloudXAdFormat): Map<AdNetwork, Map<String, String>> {
        // With no providers it returns at once, so neither the log line nor the aggregate metric
        // is produced.
        if (providers.isEmpty()) return emptyMap()

        logger.i("Collecting bid request extras for: ${providers.keys.map { it.networkName }.sorted().joinToString()}")

        // The runs are parallel, so the total duration is roughly that of the slowest network, not
        // the sum of all of them.
        val startTime = TimeSource.Monotonic.markNow()
        val result = collectBidRequestExtras(adFormat)
        val totalDurationMs = startTime.elapsedNow().inWholeMilliseconds
        metricsTelemetryTracker?.track(
            TelemetryMetric.BidTokenCollectionAll(
                durationMs = totalDurationMs,
                networkCount = providers.size
            )
        )

        return result
    }

    private suspend fun collectBidRequestExtras(adFormat: CloudXAdFormat): Map<AdNetwork, Map<String, String>> {
        return coroutineScope {
            // coroutineScope returns only after every async child finishes, so the merged map is
            // built from all providers at once.
            providers.map { (network, provider) ->
                async {
                    val networkStartTime = TimeSource.Monotonic.markNow()
                    // Networks without a configured timeout are waited for indefinitely
                    val timeoutMs = timeoutsMs[network] ?: Long.MAX_VALUE
                    logger.i("Collecting bid request extras for $network")

                    // withTimeoutOrNull gives null on expiry and cancels the suspended wait; the
                    // elvis turns that null into a timeout failure. For example, a 500 ms timeout
                    // yields the message "timed out after 500ms".
                    val result = withTimeoutOrNull(timeoutMs) {
                        awaitBidRequestExtras(provider, context, adFormat, network)
                    } ?: CloudXErrorCode.ADAPTER_BID_TOKEN_TIMEOUT.toFailure(
                        "Bid token collection timed out after ${timeoutMs}ms"
                    )

                    val error = result.failureOrNull()

                    error?.let {
                        logger.e("Failed to collect bid request extras for $network: ${it.formattedMessage}", it.cause)
                    }

                    val networkDurationMs = networkStartTime.elapsedNow().inWholeMilliseconds
                    trackBidRequestExtrasCollection(network, networkDurationMs, error)

                    // Failed networks become null and are removed by filterNotNull. Keys come from
                    // the providers map, so toMap sees no duplicates.
                    result.successOrNull()?.let { network to it }
                }
            }.awaitAll().filterNotNull().toMap()
        }
    }

    private suspend fun awaitBidRequestExtras(
        provider: CloudXAdapterBidRequestExtrasProvider,
        context: Context,
        adFormat: CloudXAdFormat,
        network: AdNetwork,
    ): CXResult<Map<String, String>> {
        // The suspension is held in a lambda so the same body can run under whichever context the
        // thread requirement selects.
        val block: suspend () -> CXResult<Map<String, String>> = {
            suspendCancellableCoroutine { continuation ->
                val params = AdapterParamsFactory.createBidExtrasParams(
                    context = context,
                    adFormat = adFormat,
                    listener = object : CloudXAdapterBidExtrasListener {
                        override fun onExtrasProvided(extras: Map<String, String>) {
                            // The isActive guard lets only the first outcome resume. A duplicate
                            // callback, or one arriving after the timeout cancelled the wait, is
                            // ignored instead of resuming twice.
                            if (continuation.isActive) continuation.resume(extras.toSuccess())
                        }

                        override fun onExtrasProvisionFailed(error: CloudXError) {
                            if (continuation.isActive) continuation.resume(error.toFailure())
                        }
                    },
                    logTag = "${network}BidRequestExtrasProvider"
                )

                // A synchronous throw from the provider becomes a failure result.
                // CancellationException is rethrown so that cancellation still propagates.
                // LinkageError is caught on its own because it is an Error, not an Exception.
                try {
                    provider.provideExtras(params)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: LinkageError) {
                    if (continuation.isActive) continuation.resume(e.toCloudXError().toFailure())
                } catch (e: Exception) {
                    if (continuation.isActive) continuation.resume(e.toCloudXError().toFailure())
                }
            }
        }

        // Run the provider on the thread it declares it needs
        return when (provider.extrasThreadRequirement) {
            // MAIN and BACKGROUND switch context; any other value falls to else and runs on the
            // caller's context.
            CloudXAdapterThreadRequirement.MAIN -> withMainContext { block() }
            CloudXAdapterThreadRequirement.BACKGROUND -> withIOContext { block() }
            else -> block()
        }
    }

    private fun trackBidRequestExtrasCollection(
        network: AdNetwork,
        durationMs: Long,
        error: CloudXError?
    ) {
        // The error is attached only on failure, so a success records just the network and
        // duration.
        val networkMetrics = MetricsData()
            .adNetwork(network)
            .durationMs(durationMs)
            .apply { error?.let { error(it) } }

        // Both trackers get the same duration and error, each in its own format.
        metricsTracker?.trackNetworkCall(MetricsType.Network.BidTokenCollection, networkMetrics)
        metricsTelemetryTracker?.track(
            TelemetryMetric.BidTokenCollection(
                network = network.networkName,
                durationMs = durationMs,
                error = error?.toTelemetryError()
            )
        )
    }

    private val logger: CloudXLogger = CXLogger.forComponent("AdapterBidRequestExtrasCollector")
}
