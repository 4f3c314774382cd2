/*
 * Chooses a winning bid for a configuration on a coroutine scope and reports it to the listener
 * exactly once. Zero or one bid, a missing service, or a failed service call each fall back to the
 * highest plaintext bid. Otherwise the service's result is passed on unchanged.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.highestPlaintextBid
import io.cloudx.sdk.internal.CXArbiterResult
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID

internal class CXArbiterCoordinator(
    private val arbiterServiceProvider: () -> ArbiterService? = { CXSdk.instance.sdkContext?.arbiterService },
    private val scope: CoroutineScope =
        ThreadUtils.createMainScope("CXArbiterCoordinator"),
) {
    private val logger: CloudXLogger = CXLogger.forComponent("CXArbiterCoordinator")

    fun run(
        configuration: CloudXArbiterConfiguration,
        listener: CloudXArbiterListener,
    ) {
        logger.i("arbiter(bidCount=${configuration.bids.size})")

        // A fresh id per call ties the listener's result to this run, in both the service path and
        // the fallback path.
        val id = UUID.randomUUID().toString()
        scope.launch {
            if (configuration.bids.isEmpty()) {
                logger.d("arbiter has no bids, skipping service")
                listener.onCompleted(fallbackResult(id, configuration))
                return@launch
            }

            // With a single bid there is nothing to compare, so the network call is skipped.
            if (configuration.bids.size == 1) {
                logger.d("arbiter has one bid, skipping service")
                listener.onCompleted(fallbackResult(id, configuration))
                return@launch
            }

            val service = arbiterServiceProvider()
            if (service == null) {
                logger.d("arbiter service unavailable, using plaintext fallback")
                listener.onCompleted(fallbackResult(id, configuration))
                return@launch
            }

            when (val result = service.runArbiter(id, configuration)) {
                is CXResult.Success -> listener.onCompleted(result.value)
                is CXResult.Failure -> {
                    logger.w("arbiter comparison failed, using plaintext fallback: ${result.error.formattedMessage}")
                    listener.onCompleted(fallbackResult(id, configuration))
                }
            }
        }
    }

    // When highestPlaintextBid returns null, the result still reaches the listener, with platform
    // NONE, a null bid id and empty extras.
    private fun fallbackResult(
        id: String,
        configuration: CloudXArbiterConfiguration,
    ): CXArbiterResult {
        val bid = configuration.bids.highestPlaintextBid()
        if (bid == null) {
            logger.e("arbiter failed: no bids supplied")
        }

        return CXArbiterResult(
            id,
            bid?.platform ?: CloudXArbiterPlatform.NONE,
            bid?.id,
            bid?.extras ?: emptyMap(),
        )
    }
}
