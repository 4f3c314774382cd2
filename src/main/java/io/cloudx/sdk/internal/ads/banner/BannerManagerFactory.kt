/*
 * Builds a BannerManager for one banner ad unit. Each call creates a BidApi from the unit's
 * timeout and retry settings, an AuctionCoordinator, and an AdLoader around that coordinator,
 * while the injected trackers are shared across calls. The coordinator's trailing lambda turns
 * each auction's adapter params into a BannerAdapterWrapperImpl and binds placement and custom
 * data to that auction id. The network adapter itself is created later, when the wrapper calls
 * back with its listener. At that point createAdapter sends CloudX bids to the renderer factory
 * and other networks to the registered banner adapter factories.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.size
import io.cloudx.sdk.internal.toCloudXAdFormat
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
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.winloss.WinLossTracker

import kotlinx.coroutines.flow.StateFlow

internal class BannerManagerFactory(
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
) {
    /**
     * Picks the creation path from the bid's network. CloudX bids are rendered from their adm by
     * the banner renderer factory. Any other network is looked up in the banner adapter factories.
     */
    private fun createAdapter(
        context: Context,
        adapterParams: AdapterParams,
        adViewSize: CloudXAdViewSize,
        adType: AdType,
        adUnitName: String,
        listener: CloudXAdViewAdapterListener
    ): CloudXAdViewAdapter =
        if (adapterParams.bid.adNetwork == AdNetwork.CloudX) {
            // CloudX bid - use the renderer factory
            val factory = adapterFactories.renderer.banner
            // A CloudX bid with no creativeType throws IllegalArgumentException instead of
            // reaching the renderer.
            val creativeType = adapterParams.bid.creativeType
                ?: throw IllegalArgumentException("CloudX bid missing creativeType -- should be filtered in jsonToBidResponse")
            // The renderer gets a telemetry context keyed by auction id, ad unit id, format name,
            // unit name and network name, so its metrics can be tied to this auction.
            factory.create(
                context = context,
                adm = adapterParams.bid.adm,
                listener = listener,
                creativeType = creativeType,
                rendererTelemetry = MetricsRendererTelemetry(
                    tracker = metricsTelemetryTracker,
                    auction = TelemetryAuctionContext(
                        auctionId = adapterParams.auctionId,
                        adUnitId = adapterParams.adUnitId,
                        adFormat = adType.name,
                        adUnitName = adUnitName,
                        adNetwork = adapterParams.bid.adNetwork.networkName
                    )
                )
            )
        } else {
            // Third-party bid - use the adapter factory
            val params = AdapterParamsFactory.createAdViewParams(
                context = context.applicationContext,
                adUnitId = adapterParams.adUnitId,
                adm = adapterParams.bid.adm,
                adapterExtras = adapterParams.bid.adapterExtras,
                emptyMap(),
                adViewSize = adViewSize,
                adapterListener = listener,
                logTag = "${adapterParams.bid.adNetwork}BannerAdapter"
            )
            // The !! throws NullPointerException when no banner factory is registered for the
            // bid's network.
            adapterFactories.banners[adapterParams.bid.adNetwork]!!.create(params)
        }

    /**
     * Call once per banner ad unit. The providers are not read here; they are read each time the
     * coordinator's lambda runs.
     */
    fun createBannerManager(
        context: Context,
        adUnit: Config.AdUnit.Banner,
        adType: AdType.Banner,
        adViewContainer: CXAdViewContainer,
        bannerVisibility: StateFlow<Boolean>,
        placementProvider: () -> String?,
        customDataProvider: () -> String?,
        pubBidRequestExtrasProvider: () -> Map<String, Any>
    ): BannerManager {

        // Later divided by 1000 to give refreshSeconds. With integer types the remainder is
        // dropped, so 30500 ms gives 30 s and anything under 1000 ms gives 0.
        val refreshRateMillis = adUnit.refreshRateMillis
        // Derived from the banner ad type and passed only to third-party adapter params.
        val adViewSize = adType.size()

        // Each manager gets its own BidApi. bidResponseTimeoutMillis is used both as the HTTP
        // timeout here, converted to Long, and as tmaxMs in the bid request.
        val bidApi = BidApi(
            context = context,
            auctionEndpointUrl = config.auctionEndpointUrl,
            timeoutMillis = adUnit.bidResponseTimeoutMillis.toLong(),
            bidRequestMaxRetries = adUnit.bidRequestMaxRetries,
            trackingFieldResolver = trackingFieldResolver,
            eventTracker = eventTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            bidResponseOverrideLoader = BidResponseOverrideLoaderFactory.create(context)
        )

        // The trailing lambda maps adapter params to a BannerAdapterWrapper. Its result is what
        // the coordinator works with for that auction.
        val auctionCoordinator = AuctionCoordinator<BannerAdapterWrapper>(
            appKey = appKey,
            bidSignalsProvider = bidSignalsProvider,
            bidRequestParams = BidSignalsProvider.Params(
                adUnitId = adUnit.id,
                adType = adType,
                tmaxMs = adUnit.bidResponseTimeoutMillis,
                pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
                arbiterEnabled = config.isArbiterEnabledFor(adUnit)
            ),
            bidApi = bidApi,
            eventTracker = eventTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            trackingFieldResolver = trackingFieldResolver,
            adUnitName = adUnit.name
        ) { adapterParams ->

            // Bind SDK parameters for this auction
            val placement = placementProvider()
            // Both providers are read once per lambda call. The same values go to the tracking
            // resolver and to the wrapper, so the two stay consistent for that auction.
            val customData = customDataProvider()

            // Only non-null values are bound. A null placement leaves "sdk.placement" unset for
            // this auction id, and a null custom data value does the same for "sdk.customData".
            if (placement != null) {
                trackingFieldResolver.setSdkParam(
                    adapterParams.auctionId, 
                    "sdk.placement", 
                    placement
                )
            }
            if (customData != null) {
                trackingFieldResolver.setSdkParam(
                    adapterParams.auctionId, 
                    "sdk.customData", 
                    customData
                )
            }

            // The wrapper gets an AdLifecycleTracker scoped to this auction id and bid, plus both
            // the regular and the arbiter auction and bid payloads. Its final lambda receives the
            // wrapper's listener and defers adapter creation until the wrapper asks for it.
            BannerAdapterWrapperImpl(
                adFormat = adType.toCloudXAdFormat(),
                adUnitId = adapterParams.adUnitId,
                networkName = adapterParams.bid.adNetwork.networkName,
                networkPlacement = adapterParams.bid.networkPlacement,
                revenue = adapterParams.revenue,
                placement = placement,
                customData = customData,
                adLifecycleTracker = AdLifecycleTracker(
                    sessionMetricsTracker = sessionMetricsTracker,
                    metricsTracker = metricsTracker,
                    eventTracker = eventTracker,
                    winLossTracker = winLossTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    auctionId = adapterParams.auctionId,
                    adUnitId = adapterParams.adUnitId,
                    bid = adapterParams.bid,
                    adType = adType,
                    auctionPayload = adapterParams.auctionPayload
                ),
                adViewContainer = adViewContainer,
                auctionPayload = adapterParams.auctionPayload,
                bidPayload = adapterParams.bid.bidPayload,
                arbiterAuctionPayload = adapterParams.arbiterAuctionPayload,
                arbiterBidPayload = adapterParams.bid.arbiterBidPayload
            ) { listener ->
                createAdapter(context, adapterParams, adViewSize, adType, adUnit.name, listener)
            }
        }

        // The AdLoader runs auctions through the coordinator and bounds adapter loading with
        // adapterLoadTimeoutMillis. The BannerManager also receives the bannerVisibility flow.
        return BannerManager(
            adUnitId = adUnit.id,
            adLoader = AdLoader(
                adUnitId = adUnit.id,
                adUnitName = adUnit.name,
                auctionCoordinator = auctionCoordinator,
                adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
                winLossTracker = winLossTracker,
                eventTracker = eventTracker,
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTracker = metricsTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                adType = adType
            ),
            bannerVisibility = bannerVisibility,
            refreshSeconds = refreshRateMillis / 1000,
            metricsTracker = metricsTracker,
            metricsTelemetryTracker = metricsTelemetryTracker
        )
    }
}
