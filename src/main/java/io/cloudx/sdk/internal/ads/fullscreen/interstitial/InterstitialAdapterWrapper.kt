/*
 * Specializes the fullscreen adapter wrapper contract for interstitials by binding its event type
 * to InterstitialAdapterWrapperEvent.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdAdapterWrapper

internal interface InterstitialAdapterWrapper : FullscreenAdAdapterWrapper<InterstitialAdapterWrapperEvent>
