/*
 * Builds the InMobi rewarded adapter from the CloudX rewarded parameters, reward included.
 */
package io.cloudx.adapter.inmobi

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

@Keep
object RewardedFactory : CloudXRewardedAdapterFactory() {
    override fun create(rewardedAdapterParams: CloudXRewardedAdapterParams): CloudXRewardedAdapter =
        with(rewardedAdapterParams) {
            InMobiRewardedAdapter(context, serverExtras, adm, reward, listener, logger, CloudXSdkVersion)
        }
}
