/*
 * Builds Ixnedor interstitial adapters: each create call makes a new IxnedorInterstitialAdapter
 * from the params' context, markup, server extras, listener and logger, with no size argument.
 */
package io.cloudx.adapter.ixnedor

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams
import ixnedor.IxnedorInterstitialAdapter

@Keep
object InterstitialFactory : CloudXInterstitialAdapterFactory() {

    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter {
        return IxnedorInterstitialAdapter(
            params.context,
            params.adm,
            params.serverExtras,
            params.listener,
            params.logger
        )
    }
}
