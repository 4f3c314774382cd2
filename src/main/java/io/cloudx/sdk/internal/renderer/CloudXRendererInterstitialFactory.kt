/*
 * Chooses the interstitial adapter for a creative type. HTML markup goes to the MRAID interstitial
 * with the context and listener, while VAST throws IllegalStateException to the caller instead of
 * returning an adapter.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.renderer.mraid.MraidBidInterstitial

internal object CloudXRendererInterstitialFactory {
    fun create(
        context: Context,
        adm: String,
        listener: CloudXInterstitialAdapterListener,
        creativeType: CreativeType,
    ): CloudXInterstitialAdapter {
        logger.d("Creating interstitial adapter with creativeType=$creativeType")
        // The when covers every CreativeType value, so a new value needs its own branch.
        return when (creativeType) {
            CreativeType.HTML -> MraidBidInterstitial(
                context = context,
                adm = adm,
                listener = listener,
            )

            CreativeType.VAST -> {
                throw IllegalStateException("VAST interstitial not yet supported")
            }
        }
    }
}
