package io.cloudx.sdk.internal.ads.nativead

import events.AdapterEvent
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.internal.ads.CXAdapterWrapper

/**
 * Wraps one network's native adapter for a single bid. NativeManagerFactory builds one of these
 * per AdapterParams.
 */
internal interface NativeAdapterWrapper : CXAdapterWrapper {
    val event: AdapterEvent
    val loadedNativeAd: CloudXNativeAd?
}
