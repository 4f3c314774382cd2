/*
 * Builds Verve rewarded adapters. Each create call passes the context, ad markup, reward, listener
 * and logger from the params into a new VerveRewardedAdapter.
 */
package io.cloudx.adapter.verve

import adapters.VerveRewardedAdapter

import androidx.annotation.Keep

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

@Keep
object RewardedFactory : CloudXRewardedAdapterFactory() {
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter {
        return VerveRewardedAdapter(
            context = params.context,
            adm = params.adm,
            reward = params.reward,
            listener = params.listener,
            logger = params.logger,
        )
    }
}
