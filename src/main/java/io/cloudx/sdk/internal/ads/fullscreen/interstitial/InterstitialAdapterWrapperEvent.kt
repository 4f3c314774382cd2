/*
 * Defines the closed set of events an interstitial adapter wrapper can report: load, show, hide,
 * impression and click as stateless singletons, plus an error carrying a CloudXError.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.CloudXError

internal sealed class InterstitialAdapterWrapperEvent {
    object Load : InterstitialAdapterWrapperEvent()
    data class Error(val error: CloudXError) : InterstitialAdapterWrapperEvent()
    object Show : InterstitialAdapterWrapperEvent()
    object Hide : InterstitialAdapterWrapperEvent()
    object Impression : InterstitialAdapterWrapperEvent()
    object Click : InterstitialAdapterWrapperEvent()
}
