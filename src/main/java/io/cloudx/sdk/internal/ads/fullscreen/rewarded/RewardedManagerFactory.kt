/*
 * Builds one RewardedManager per rewarded ad unit by wiring an AdLoader to an AuctionCoordinator,
 * which carries the bid-request parameters, a BidApi and a callback that wraps each auction result
 * in a RewardedAdapterWrapperImpl. Control runs in stages: createRewardedManager assembles the
 * object graph, the coordinator invokes its createAdapter lambda once per AdapterParams, and the
 * wrapper's createRewardedAdapter callback reaches the private createAdapter to build the actual
 * network adapter. Every manager built by one factory shares the trackers, the
 * trackingFieldResolver and the bidSignalsProvider given to the constructor. Each auction result
 * gets its own AdLifecycleTracker, bound to that result's auction id and bid.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.content.Context

import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdapterParams
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidResponseOverrideLoaderFactory
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.winloss.WinLossTracker

/**
 * Holds the collaborators shared by every manager it creates; neftaService is optional, defaults
 * to null, and is passed unchanged into each ad unit's bid-request params.
 */
internal class RewardedManagerFactory(
    context: Context,
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val metricsTracker: MetricsTracker,
    private val eventTracker: EventTracker,
    private val winLossTracker: WinLossTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val trackingFieldResolver: TrackingFieldResolver,
    private val bidSignalsProvider: BidSignalsProvider,
    private val neftaService: CXNeftaService? = null,
) {
    /**
     * Only the application context is kept, so an Activity passed as context is not retained by
     * the factory or by the adapters, BidApi and override loaders built from it.
     */
    private val appContext = context.applicationContext

    /**
     * Called lazily through createRewardedAdapter, once per auction result that needs an adapter. The
     * reward always comes from the ad unit config, not from the bid.
     */
    private fun createAdapter(
        adapterParams: AdapterParams,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
    ): CloudXRewardedAdapter =
        if (adapterParams.bid.adNetwork == AdNetwork.CloudX) {
            // CloudX bids are rendered by the built-in rewarded renderer straight from the bid's
            // adm; a CloudX bid with a null creativeType throws IllegalArgumentException here
            // instead of producing an adapter.
            adapterFactories.renderer.rewarded.create(
                context = appContext,
                adm = adapterParams.bid.adm,
                reward = reward,
                listener = listener,
                creativeType = adapterParams.bid.creativeType
                    ?: throw IllegalArgumentException("CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"),
            )
        } else {
            // The log tag is the network's toString() followed by "RewardedAdapter".
            val params = AdapterParamsFactory.createRewardedParams(
                context = appContext,
                adUnitId = adapterParams.adUnitId,
                adm = adapterParams.bid.adm,
                adapterExtras = adapterParams.bid.adapterExtras,
                localExtras = emptyMap(),
                reward = reward,
                adapterListener = listener,
                logTag = adapterParams.bid.adNetwork.toString() + "RewardedAdapter"
            )
            // Other networks are looked up in rewardedAds by the bid's network; the !! means a bid
            // from a network with no registered rewarded factory throws NullPointerException.
            // localExtras is always passed as an empty map on this path.
            adapterFactories.rewardedAds[adapterParams.bid.adNetwork]!!.create(
                rewardedAdapterParams = params
            )
        }

    /**
     * Each call builds a fresh AdLoader, AuctionCoordinator and BidApi, so ad units share no
     * loader or auction state, only the injected trackers. adUnit.bidResponseTimeoutMillis feeds
     * both the request's tmaxMs and, widened to Long, the BidApi timeout, so the two always match.
     * The arbiter flag is evaluated once here from config and the ad unit. Publisher extras are
     * passed as a function rather than a map, so the map is produced whenever the bid-signals code
     * invokes it.
     */
    fun createRewardedManager(
        adUnit: Config.AdUnit.Rewarded,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ) : RewardedManager = RewardedManager(
        adUnitId = adUnit.id,
        adLoader = AdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = AuctionCoordinator(
                appKey = appKey,
                bidSignalsProvider = bidSignalsProvider,
                bidRequestParams = BidSignalsProvider.Params(
                    adUnitId = adUnit.id,
                    adType = AdType.Rewarded,
                    tmaxMs = adUnit.bidResponseTimeoutMillis,
                    pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
                    neftaService = neftaService,
                    arbiterEnabled = config.isArbiterEnabledFor(adUnit),
                ),
                bidApi = BidApi(
                    context = appContext,
                    auctionEndpointUrl = config.auctionEndpointUrl,
                    timeoutMillis = adUnit.bidResponseTimeoutMillis.toLong(),
                    bidRequestMaxRetries = adUnit.bidRequestMaxRetries,
                    trackingFieldResolver = trackingFieldResolver,
                    eventTracker = eventTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    bidResponseOverrideLoader = BidResponseOverrideLoaderFactory.create(appContext),
                ),
                eventTracker = eventTracker,
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                trackingFieldResolver = trackingFieldResolver,
                adUnitName = adUnit.name,
                createAdapter = { params ->
                    RewardedAdapterWrapperImpl(
                        adUnitId = params.adUnitId,
                        networkName = params.bid.adNetwork.networkName,
                        networkPlacement = params.bid.networkPlacement,
                        revenue = params.revenue,
                        adLifecycleTracker = AdLifecycleTracker(
                            sessionMetricsTracker = sessionMetricsTracker,
                            metricsTracker = metricsTracker,
                            eventTracker = eventTracker,
                            winLossTracker = winLossTracker,
                            eventTelemetryTracker = eventTelemetryTracker,
                            metricsTelemetryTracker = metricsTelemetryTracker,
                            auctionId = params.auctionId,
                            adUnitId = params.adUnitId,
                            bid = params.bid,
                            adType = AdType.Rewarded,
                            auctionPayload = params.auctionPayload
                        ),
                        trackPlacementAndCustomData = { placement, customData ->
                            placement?.let {
                                // The placement is recorded as "sdk.placement" against this
                                // result's auction id, so tracking for other auctions is
                                // unaffected; a null placement skips the call and writes nothing.
                                trackingFieldResolver.setSdkParam(
                                    params.auctionId,
                                    "sdk.placement",
                                    it
                                )
                            }
                            customData?.let {
                                // Custom data is stored the same way under "sdk.customData";
                                // placement and customData are handled independently, so either
                                // can be set without the other.
                                trackingFieldResolver.setSdkParam(
                                    params.auctionId,
                                    "sdk.customData",
                                    it
                                )
                            }
                        },
                        auctionPayload = params.auctionPayload,
                        bidPayload = params.bid.bidPayload,
                        arbiterAuctionPayload = params.arbiterAuctionPayload,
                        arbiterBidPayload = params.bid.arbiterBidPayload,
                        createRewardedAdapter = { listener ->
                            createAdapter(params, adUnit.reward, listener)
                        }
                    )
                }
            ),
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
            winLossTracker = winLossTracker,
            eventTracker = eventTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTracker = metricsTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = AdType.Rewarded
        )
    )
}
