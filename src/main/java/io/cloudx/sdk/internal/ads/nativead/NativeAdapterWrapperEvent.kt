/*
 * Closed set of events a native wrapper emits: load carrying the ad, impression, click, close,
 * expiry and error; load and impression carry an optional Bundle. Being sealed, a when over these
 * events can be exhaustive.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd

internal sealed class NativeAdapterWrapperEvent {
    data class NativeAdLoaded(val nativeAd: CloudXNativeAd, val extraInfo: Bundle?) :
        NativeAdapterWrapperEvent()

    data class Impression(val extraInfo: Bundle?) : NativeAdapterWrapperEvent()
    object Click : NativeAdapterWrapperEvent()
    object Closed : NativeAdapterWrapperEvent()
    object Expired : NativeAdapterWrapperEvent()
    data class Error(val error: CloudXError) : NativeAdapterWrapperEvent()
}
