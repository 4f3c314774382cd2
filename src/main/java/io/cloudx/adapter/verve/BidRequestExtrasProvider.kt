/*
 * Supplies Verve bid-request extras. It fetches HyBid's encoded request signal and reports it with
 * the network SDK version through the listener, or reports a failure.
 */
package io.cloudx.adapter.verve

import adapters.VerveUtils

import androidx.annotation.Keep

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.toCloudXError

import net.pubnative.lite.sdk.HyBid

@Keep
object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {
    /**
     * Sets no thread constraint on provideExtras.
     */
    override val extrasThreadRequirement = CloudXAdapterThreadRequirement.ANY

    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val logger = params.logger
        val listener = params.listener

        // A thrown exception is logged and becomes null. A null token, or a blank one such as "
        // ", then skips onExtrasProvided and falls through the elvis to onExtrasProvisionFailed,
        // so every failure path ends with ADAPTER_INTERNAL_ERROR.
        runCatching { HyBid.getEncodedCustomRequestSignalData() }
            .onFailure { cause ->
                logger.e("Failed to collect request signal: ${cause.message}")
            }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let { token ->
                listener.onExtrasProvided(
                    mapOf(
                        "bid_token" to token,
                        "sdk_version" to VerveUtils.getSdkVersion(),
                    )
                )
            } ?: listener.onExtrasProvisionFailed(
            CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                "Request signal is null or empty",
            )
        )
    }
}
