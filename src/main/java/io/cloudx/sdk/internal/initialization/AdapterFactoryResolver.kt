/*
 * Builds the set of adapter factories by looking up, for each given network, an object named by
 * its package prefix plus a role suffix such as "Initializer" or "InterstitialFactory". Each
 * lookup goes through AdapterObjectLoader. Missing objects and objects of the wrong type are
 * skipped, so each map holds only the networks that supply that role. The renderer set is created
 * directly rather than loaded.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

/** Loads, for each configured network, the adapter objects its package holds; absent ones are left out. */
internal class AdapterFactoryResolver {
    private val logger = CXLogger.forComponent("AdapterFactoryResolver")

    fun resolveAdapterFactories(networks: Set<AdNetwork>, metricsTelemetryTracker: MetricsTelemetryTracker): CXResult<AdapterFactories> = try {
        // collect runs once per role, and a network without a package prefix adds nothing to any
        // map. Example: given two networks where only one has an interstitial factory,
        // interstitials ends up with one entry.
        fun <T : Any> collect(suffix: String, type: Class<T>): Map<AdNetwork, T> = networks.mapNotNull { network ->
            val prefix = network.toAdapterPackagePrefix() ?: return@mapNotNull null
            val adapterObject = AdapterObjectLoader.load(prefix + suffix, logger, metricsTelemetryTracker) ?: return@mapNotNull null
            if (!type.isInstance(adapterObject)) {
                logger.w("$prefix$suffix is not a ${type.simpleName}; skipped")
                return@mapNotNull null
            }
            // isInstance has already passed, so the cast succeeds.
            network to type.cast(adapterObject)!!
        }.toMap()

        AdapterFactories(
            initializers = collect("Initializer", CloudXAdapterInitializer::class.java),
            adapterBidRequestExtrasProviders = collect("BidRequestExtrasProvider", CloudXAdapterBidRequestExtrasProvider::class.java),
            banners = collect("AdViewFactory", CloudXAdViewAdapterFactory::class.java),
            interstitials = collect("InterstitialFactory", CloudXInterstitialAdapterFactory::class.java),
            rewardedAds = collect("RewardedFactory", CloudXRewardedAdapterFactory::class.java),
            nativeAds = collect("NativeFactory", CloudXNativeAdAdapterFactory::class.java),
            renderer = CloudXRendererFactorySet(),
        ).also { logger.i("Resolved adapters: ${it.initializers.keys.joinToString { n -> n.networkName }}") }.toSuccess()
    } catch (e: Exception) {
        // Absent adapters are simply skipped, but any exception thrown during collection turns the
        // whole result into an INTERNAL_ERROR failure.
        CloudXErrorCode.INTERNAL_ERROR.toFailure("Adapter resolution failed", e)
    }
}
