/*
 * Defines the closed set of events a rewarded adapter wrapper reports, where Reward and Error
 * carry data and the rest are singletons.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward

sealed class RewardedAdapterWrapperEvent {
    data class Reward(val reward: CloudXReward) : RewardedAdapterWrapperEvent()
    object Impression : RewardedAdapterWrapperEvent()
    object Show : RewardedAdapterWrapperEvent()
    object Hide : RewardedAdapterWrapperEvent()
    object Click : RewardedAdapterWrapperEvent()
    object Load : RewardedAdapterWrapperEvent()
    data class Error(val error: CloudXError) : RewardedAdapterWrapperEvent()
}
