/*
 * Holds the parsed SDK configuration as immutable data: ad units keyed by id, bidders keyed by
 * network, and service endpoints with their settings. Ad units form a sealed hierarchy, so a when
 * over them, such as the AdType mapping in the validator, must cover every subtype and will not
 * compile when a new one is added. The arbiter check at the end needs both a per-unit flag and a
 * configured endpoint.
 */
package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.remotelog.RemoteLogConfig
import io.cloudx.sdk.internal.telemetry.TelemetryLogsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsConfig

/**
 * The SDK configuration served at init: ad units, bidders and the endpoints of every service.
 * A null endpoint turns its service off.
 */
internal data class Config(
    val configPayload: String,
    val country: String,
    val testMode: Boolean,
    val adUnits: Map<String, AdUnit>,
    val bidders: Map<AdNetwork, Bidder>,
    val auctionEndpointUrl: String,
    val arbiterEndpointUrl: String?,
    val arbiterTimeoutMillis: Long?,
    val sdkInitEndpointUrl: String?,
    val sdkBidReqEndpointUrl: String?,
    val sdkLoadSuccessEndpointUrl: String?,
    val sdkLossEndpointUrl: String?,
    val sdkImpressionEndpointUrl: String?,
    val sdkClickEndpointUrl: String?,
    val sdkRewardEndpointUrl: String?,
    val sdkErrorEndpointUrl: String?,
    val metricsEndpointUrl: String?,
    val metrics: TelemetryMetricsConfig,
    val crashEndpointUrl: String?,
    val remoteLogEndpointUrl: String?,
    val remoteLog: RemoteLogConfig?,
    val remoteLogTelemetry: TelemetryLogsConfig,
    val winLossEndpointUrl: String,
    val winLossPayload: Map<String, String>,
    val bulkEventsEndpointUrl: String?,
    val ilrdEndpointUrl: String?,
    val neftaEndpointUrl: String?,
) {
    /**
     * Every ad unit carries the same bid and adapter timing fields. Subtypes add only what their
     * own format needs.
     */
    sealed class AdUnit {
        abstract val id: String
        abstract val name: String
        abstract val bidResponseTimeoutMillis: Int
        abstract val bidRequestMaxRetries: Int
        abstract val adapterLoadTimeoutMillis: Int
        abstract val arbiterEnabled: Boolean

        /**
         * Banner is sealed so that Standard and MREC can be handled as one group, as
         * validateBannerAdUnit does when it casts the found unit to Banner.
         */
        sealed class Banner : AdUnit() {
            /**
             * Only banner subtypes declare a refresh rate, which is why it sits here and not on
             * AdUnit.
             */
            abstract val refreshRateMillis: Int

            data class Standard(
                override val id: String, override val name: String, override val bidResponseTimeoutMillis: Int,
                override val bidRequestMaxRetries: Int, override val adapterLoadTimeoutMillis: Int,
                override val arbiterEnabled: Boolean, override val refreshRateMillis: Int,
            ) : Banner()

            /**
             * MREC has exactly the same fields as Standard and differs only by type, which
             * toAdType maps to AdType.Banner.MREC instead of AdType.Banner.Standard.
             */
            data class MREC(
                override val id: String, override val name: String, override val bidResponseTimeoutMillis: Int,
                override val bidRequestMaxRetries: Int, override val adapterLoadTimeoutMillis: Int,
                override val arbiterEnabled: Boolean, override val refreshRateMillis: Int,
            ) : Banner()
        }

        data class Interstitial(
            override val id: String, override val name: String, override val bidResponseTimeoutMillis: Int,
            override val bidRequestMaxRetries: Int, override val adapterLoadTimeoutMillis: Int,
            override val arbiterEnabled: Boolean,
        ) : AdUnit()

        /**
         * Rewarded is the only unit that carries a reward, so the reward configuration travels
         * with the unit itself.
         */
        data class Rewarded(
            override val id: String, override val name: String, override val bidResponseTimeoutMillis: Int,
            override val bidRequestMaxRetries: Int, override val adapterLoadTimeoutMillis: Int,
            override val arbiterEnabled: Boolean, val reward: CloudXReward,
        ) : AdUnit()

        data class Native(
            override val id: String, override val name: String, override val bidResponseTimeoutMillis: Int,
            override val bidRequestMaxRetries: Int, override val adapterLoadTimeoutMillis: Int,
            override val arbiterEnabled: Boolean,
        ) : AdUnit()
    }

    /** A network's init settings: [initData] goes to its adapter initializer as server extras. */
    data class Bidder(val initTimeoutMs: Long?, val initData: Bundle)
}

/**
 * Returns true if arbiter is enabled for the given ad unit
 * and the arbiter endpoint URL is configured.
 */
internal fun Config.isArbiterEnabledFor(adUnit: Config.AdUnit): Boolean {
    // isNullOrBlank treats a null, empty or whitespace-only URL as unconfigured. For example,
    // arbiterEnabled true with arbiterEndpointUrl " " gives false.
    return adUnit.arbiterEnabled && !this.arbiterEndpointUrl.isNullOrBlank()
}
