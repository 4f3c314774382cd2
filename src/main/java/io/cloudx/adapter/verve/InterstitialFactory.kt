/*
 * Builds Verve interstitial adapters. Each create call passes the context, ad markup, listener and
 * logger from the params into a new VerveInterstitialAdapter.
 */
package io.cloudx.adapter.verve

import adapters.VerveInterstitialAdapter

import androidx.annotation.Keep

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

@Keep
object InterstitialFactory : CloudXInterstitialAdapterFactory() {
    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter {
        return VerveInterstitialAdapter(
            context = params.context,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger,
        )
    }
}
