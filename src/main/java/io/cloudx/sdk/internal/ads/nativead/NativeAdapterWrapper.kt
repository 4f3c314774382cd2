/*
 * Native ad wrapper contract, extending CXAdapterWrapper with a shared event stream and a nullable
 * loaded ad.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.internal.ads.CXAdapterWrapper
import kotlinx.coroutines.flow.SharedFlow

internal interface NativeAdapterWrapper : CXAdapterWrapper {
    val event: SharedFlow<NativeAdapterWrapperEvent>
    val loadedNativeAd: CloudXNativeAd?
}
