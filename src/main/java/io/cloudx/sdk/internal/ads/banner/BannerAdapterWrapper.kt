package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.CXAdapterWrapper

import qj.e0_2

/**
 * Adds event, typed by BannerAdapterWrapperEvent, on top of the CXAdapterWrapper contract.
 */
internal interface BannerAdapterWrapper : CXAdapterWrapper {

    val event: e0_2<BannerAdapterWrapperEvent>
}
