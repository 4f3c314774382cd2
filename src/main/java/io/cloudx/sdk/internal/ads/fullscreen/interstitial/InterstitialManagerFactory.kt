/*
 * Builds a fully wired InterstitialManager for one interstitial ad unit from the config, trackers
 * and adapter factories held by this factory. createInterstitialManager creates a BidApi and
 * bid-signal parameters, hands them to an AuctionCoordinator, and gives the coordinator a lambda
 * that wraps each AdapterParams in an InterstitialAdapterWrapperImpl with its own
 * AdLifecycleTracker. Each wrapper builds its network adapter through createAdapter, which picks
 * the SDK renderer for CloudX bids and a registered per-network factory otherwise. The coordinator
 * is then placed inside an AdLoader owned by the returned manager.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.content.Context

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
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
 * neftaService defaults to null and is passed unchanged into every set of bid-signal parameters
 * this factory builds.
 */
internal class InterstitialManagerFactory(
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
     * Only the application context is kept, so the BidApi, override loader and adapters created
     * later are not tied to whatever context was passed in.
     */
    private val appContext = context.applicationContext

    /**
     * Chooses the adapter by the bid's network: CloudX bids must carry a creativeType, and
     * requireNotNull throws IllegalArgumentException when it is null; every other network must
     * have a factory registered in adapterFactories.interstitials.
     */
    private fun createAdapter(
        adapterParams: AdapterParams,
        listener: CloudXInterstitialAdapterListener,
    ): CloudXInterstitialAdapter =
        if (adapterParams.bid.adNetwork == AdNetwork.CloudX) {
            // CloudX bids are rendered by the SDK's own interstitial renderer.
            val creativeType = requireNotNull(adapterParams.bid.creativeType) {
                "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
            }
            adapterFactories.renderer.interstitial.create(
                context = appContext,
                adm = adapterParams.bid.adm,
                listener = listener,
                creativeType = creativeType,
            )
        } else {
            // Non-CloudX adapters get a parameter bundle built from the ad unit id, the bid markup
            // and adapter extras, an empty map, and a tag made from the network's string form plus
            // InterstitialAdapter, so a network printing as Foo yields FooInterstitialAdapter.
            val params = AdapterParamsFactory.createInterstitialParams(
                appContext,
                adapterParams.adUnitId,
                adapterParams.bid.adm,
                adapterParams.bid.adapterExtras,
                emptyMap(),
                listener,
                "${adapterParams.bid.adNetwork}InterstitialAdapter"
            )
            // The !! makes a network with no registered interstitial factory fail with a
            // NullPointerException at the moment the adapter is created.
            adapterFactories.interstitials[adapterParams.bid.adNetwork]!!
                .create(
                    params
                )
        }

    fun createInterstitialManager(
        adUnit: Config.AdUnit.Interstitial,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): InterstitialManager {
        val adType = AdType.Interstitial
        // Each manager gets its own BidApi; the ad unit's bid response timeout serves both as the
        // request timeout here, converted to Long, and as tmaxMs in the signal parameters below.
        val bidApi = BidApi(
            context = appContext,
            auctionEndpointUrl = config.auctionEndpointUrl,
            timeoutMillis = adUnit.bidResponseTimeoutMillis.toLong(),
            bidRequestMaxRetries = adUnit.bidRequestMaxRetries,
            trackingFieldResolver = trackingFieldResolver,
            eventTracker = eventTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            bidResponseOverrideLoader = BidResponseOverrideLoaderFactory.create(appContext)
        )
        // Arbiter participation is decided per ad unit from config, so arbiter signals are requested only
        // where enabled.
        val bidSignalsParams = BidSignalsProvider.Params(
            adUnitId = adUnit.id,
            adType = adType,
            tmaxMs = adUnit.bidResponseTimeoutMillis,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            neftaService = neftaService,
            arbiterEnabled = config.isArbiterEnabledFor(adUnit),
        )
        // The trailing lambda turns each AdapterParams the coordinator supplies into a wrapper
        // with a fresh AdLifecycleTracker bound to that auction id, bid and payload; the wrapper's
        // own trailing lambda builds the network adapter only when the wrapper invokes it with a
        // listener.
        val auctionCoordinator = AuctionCoordinator<InterstitialAdapterWrapper>(
            appKey,
            bidSignalsProvider,
            bidSignalsParams,
            bidApi,
            eventTracker,
            eventTelemetryTracker,
            metricsTelemetryTracker,
            trackingFieldResolver,
            adUnit.name
        ) { adapterParams ->
            InterstitialAdapterWrapperImpl(
                adapterParams.adUnitId,
                adapterParams.bid.adNetwork.networkName,
                adapterParams.bid.networkPlacement,
                adapterParams.revenue,
                AdLifecycleTracker(
                    sessionMetricsTracker = sessionMetricsTracker,
                    metricsTracker = metricsTracker,
                    eventTracker = eventTracker,
                    winLossTracker = winLossTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    auctionId = adapterParams.auctionId,
                    adUnitId = adapterParams.adUnitId,
                    bid = adapterParams.bid,
                    adType = AdType.Interstitial,
                    auctionPayload = adapterParams.auctionPayload,
                ),
                trackPlacementAndCustomData = { placement, customData ->
                    placement?.let {
                        // Placement and custom data are stored against the auction id, so tracking
                        // for this auction can resolve sdk.placement and sdk.customData; a null
                        // argument is skipped and leaves that key untouched.
                        trackingFieldResolver.setSdkParam(adapterParams.auctionId, "sdk.placement", placement)
                    }
                    customData?.let {
                        trackingFieldResolver.setSdkParam(adapterParams.auctionId, "sdk.customData", customData)
                    }
                },
                auctionPayload = adapterParams.auctionPayload,
                bidPayload = adapterParams.bid.bidPayload,
                arbiterAuctionPayload = adapterParams.arbiterAuctionPayload,
                arbiterBidPayload = adapterParams.bid.arbiterBidPayload,
            ) { listener ->
                createAdapter(adapterParams, listener)
            }
        }
        // Adapter loading uses adapterLoadTimeoutMillis, which is separate from the bid response
        // timeout, and the loader and the manager share the same ad unit id.
        return InterstitialManager(
            adUnitId = adUnit.id,
            loader = AdLoader(
                adUnitId = adUnit.id,
                adUnitName = adUnit.name,
                auctionCoordinator = auctionCoordinator,
                adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
                winLossTracker = winLossTracker,
                eventTracker = eventTracker,
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTracker = metricsTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                adType = adType,
            )
        )
    }
}
