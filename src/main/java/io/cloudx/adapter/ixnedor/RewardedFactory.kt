/*
 * Builds Ixnedor rewarded adapters: each create call makes a new IxnedorRewardedAdapter, passing
 * the params' context, markup, server extras, reward, listener and logger through unchanged.
 */
package io.cloudx.adapter.ixnedor

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams
import ixnedor.IxnedorRewardedAdapter

@Keep
object RewardedFactory : CloudXRewardedAdapterFactory() {

    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter {
        return IxnedorRewardedAdapter(
            params.context,
            params.adm,
            params.serverExtras,
            params.reward,
            params.listener,
            params.logger
        )
    }
}
