/*
 * Groups the adapter capabilities available for each AdNetwork: initializers, bid-request extras
 * providers and factories for banner, interstitial, rewarded and native ads, together with a
 * shared renderer factory set. It is only a value holder, so a network without an entry in a map
 * has no adapter of that kind.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.internal.AdNetwork

internal class AdapterFactories(
    val initializers: Map<AdNetwork, CloudXAdapterInitializer>,
    val adapterBidRequestExtrasProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,

    val banners: Map<AdNetwork, CloudXAdViewAdapterFactory>,
    val interstitials: Map<AdNetwork, CloudXInterstitialAdapterFactory>,
    val rewardedAds: Map<AdNetwork, CloudXRewardedAdapterFactory>,
    val nativeAds: Map<AdNetwork, CloudXNativeAdAdapterFactory>,

    val renderer: CloudXRendererFactorySet
)
