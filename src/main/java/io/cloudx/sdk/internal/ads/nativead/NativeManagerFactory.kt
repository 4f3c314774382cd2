/*
 * Builds, for one native ad unit, the chain that runs an auction and loads the result: a
 * NativeManager over an AdLoader over an AuctionCoordinator whose bid requests go through a
 * BidApi. The coordinator receives a callback that builds a NativeAdapterWrapperImpl with its own
 * AdLifecycleTracker. That wrapper in turn receives a lambda that creates the network adapter
 * through createAdapter. Adapter creation first checks the network against the native-enabled set,
 * then looks up its registered factory, and throws IllegalStateException if either step fails.
 * Every piece built here shares the tracker instances passed to the constructor and the
 * application context.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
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
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.winloss.WinLossTracker
import io.cloudx.sdk.internal.toCloudXAdFormat

internal class NativeManagerFactory(
    context: Context,
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    sessionMetricsTracker: SessionMetricsTracker,
    metricsTracker: MetricsTracker,
    eventTracker: EventTracker,
    winLossTracker: WinLossTracker,
    eventTelemetryTracker: EventTelemetryTracker,
    metricsTelemetryTracker: MetricsTelemetryTracker,
    trackingFieldResolver: TrackingFieldResolver,
    private val bidSignalsProvider: BidSignalsProvider,
) {
    /**
     * The application context is used for everything built here, so no created object holds on to
     * the Context the caller passed in, such as an Activity.
     */
    private val appContext = context.applicationContext

    /**
     * The trackers are re-exposed as internal properties, so other code in the module can reach
     * the same instances this factory hands to its wrappers, coordinator and loader.
     */
    internal val sessionMetricsTracker = sessionMetricsTracker
    internal val metricsTracker = metricsTracker
    internal val eventTracker = eventTracker
    internal val winLossTracker = winLossTracker
    internal val eventTelemetryTracker = eventTelemetryTracker
    internal val metricsTelemetryTracker = metricsTelemetryTracker
    internal val trackingFieldResolver = trackingFieldResolver

    companion object {
        // Networks whose adapters can serve native ads.
        internal val NATIVE_ENABLED_NETWORKS = setOf(
            AdNetwork.Meta,
            AdNetwork.Moloco,
            AdNetwork.Verve,
            AdNetwork.DigitalTurbine
        )

        /**
         * Uses check, so a network outside the set throws IllegalStateException. The message lists
         * the networkName of every supported network and the rejected one; for example,
         * AdNetwork.Meta passes without effect.
         */
        internal fun requireNativeSupport(network: AdNetwork) {
            check(network in NATIVE_ENABLED_NETWORKS) {
                "Native ads are currently only supported for ${NATIVE_ENABLED_NETWORKS.joinToString { it.networkName }}. " +
                        "Received bid from '${network.networkName}' which does not yet have native ad support."
            }
        }
    }

    /**
     * Two gates run in order: the support check, then the factory lookup. A network outside the
     * native set therefore fails with the support message even if a factory is registered for it.
     * A supported network with no registered factory fails through error(), which also throws
     * IllegalStateException.
     */
    internal fun createAdapter(
        adapterParams: AdapterParams,
        adapterLocalExtras: Map<String, Any?>,
        adapterListener: CloudXNativeAdAdapterListener,
    ): CloudXNativeAdAdapter {
        val network = adapterParams.bid.adNetwork
        requireNativeSupport(network)
        val factory = adapterFactories.nativeAds[network]
            ?: error(
                "No native ad adapter factory registered for '${network.networkName}'. " +
                        "Ensure the ${network.networkName} adapter module is included as a dependency."
            )
        // The logTag uses the string form of the AdNetwork value, not its networkName as the error
        // messages do.
        return factory.create(
            AdapterParamsFactory.createNativeParams(
                context = appContext,
                adUnitId = adapterParams.adUnitId,
                adMarkup = adapterParams.bid.adm,
                adapterExtras = adapterParams.bid.adapterExtras,
                localExtras = adapterLocalExtras,
                adListener = adapterListener,
                logTag = "${adapterParams.bid.adNetwork}NativeAdapter",
            )
        )
    }

    /**
     * The providers are lambdas, so the placement, custom data, request extras and local extras
     * are read each time a wrapper or request is built, not fixed when the manager is created.
     */
    fun createNativeManager(
        adUnit: Config.AdUnit.Native,
        placementProvider: () -> String?,
        customDataProvider: () -> String?,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
        adapterLocalExtrasProvider: () -> Map<String, Any?>,
    ): NativeManager {

        // This local function closes over the providers and is handed to AuctionCoordinator as its
        // createAdapter callback.
        fun adapterWrapper(adapterParams: AdapterParams): NativeAdapterWrapper {
            // Each SDK param is recorded against the auction's id only when its provider returns
            // non-null; a null value leaves that key unset.
            val placement = placementProvider()
            if (placement != null) {
                trackingFieldResolver.setSdkParam(adapterParams.auctionId, "sdk.placement", placement)
            }
            val customData = customDataProvider()
            if (customData != null) {
                trackingFieldResolver.setSdkParam(adapterParams.auctionId, "sdk.customData", customData)
            }
            // The network adapter is not built here. The createNativeAdapter lambda defers the
            // support check and the factory lookup until the wrapper invokes it, so their
            // exceptions surface at that point.
            return NativeAdapterWrapperImpl(
                adFormat = AdType.Native.toCloudXAdFormat(),
                adUnitId = adapterParams.adUnitId,
                networkName = adapterParams.bid.adNetwork.networkName,
                networkPlacement = adapterParams.bid.networkPlacement,
                revenue = adapterParams.revenue,
                placement = placementProvider(),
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
                    adType = AdType.Native,
                    auctionPayload = adapterParams.auctionPayload,
                ),
                auctionPayload = adapterParams.auctionPayload,
                bidPayload = adapterParams.bid.bidPayload,
                arbiterAuctionPayload = adapterParams.arbiterAuctionPayload,
                arbiterBidPayload = adapterParams.bid.arbiterBidPayload,
                createNativeAdapter = { listener ->
                    createAdapter(adapterParams, adapterLocalExtrasProvider(), listener)
                },
            )
        }

        // One coordinator is built per manager. Whether the arbiter is enabled is decided from the
        // config for this specific ad unit.
        val auctionCoordinator = AuctionCoordinator(
            appKey = appKey,
            bidSignalsProvider = bidSignalsProvider,
            bidRequestParams = BidSignalsProvider.Params(
                adUnitId = adUnit.id,
                adType = AdType.Native,
                tmaxMs = adUnit.bidResponseTimeoutMillis,
                pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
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
            createAdapter = { adapterParams -> adapterWrapper(adapterParams) },
            eventTracker = eventTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            trackingFieldResolver = trackingFieldResolver,
            adUnitName = adUnit.name,
        )

        // The loader drives the coordinator and is given a separate adapterLoadTimeoutMillis,
        // distinct from the bid response timeout.
        val nativeAdLoader = AdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = auctionCoordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
            winLossTracker = winLossTracker,
            eventTracker = eventTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTracker = metricsTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = AdType.Native,
        )

        // The manager receives only the ad unit id and the loader; every other dependency reaches
        // it through the loader.
        return NativeManager(
            adUnitId = adUnit.id,
            adLoader = nativeAdLoader,
        )
    }
}
