/*
 * Chooses the rewarded adapter for a creative type. HTML markup goes to the MRAID rewarded adapter
 * along with the reward to grant, while VAST throws IllegalStateException to the caller.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.renderer.mraid.MraidBidRewarded

internal object CloudXRendererRewardedFactory {
    fun create(
        context: Context,
        adm: String,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
        creativeType: CreativeType,
    ): CloudXRewardedAdapter {
        logger.d("Creating rewarded adapter with creativeType=$creativeType")
        return when (creativeType) {
            CreativeType.HTML -> MraidBidRewarded(
                context = context,
                adm = adm,
                reward = reward,
                listener = listener,
            )

            // Callers get the exception directly, so no adapter or listener callback is produced
            // for VAST.
            CreativeType.VAST -> throw IllegalStateException("VAST rewarded not yet supported")
        }
    }
}
