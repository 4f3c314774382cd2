/*
 * Specializes the fullscreen adapter wrapper to rewarded ad event types.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdAdapterWrapper

internal interface RewardedAdapterWrapper : FullscreenAdAdapterWrapper<RewardedAdapterWrapperEvent>
