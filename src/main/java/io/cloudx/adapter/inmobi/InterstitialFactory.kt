/*
 * Builds the InMobi interstitial adapter from the CloudX interstitial parameters.
 */
package io.cloudx.adapter.inmobi

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

@Keep
object InterstitialFactory : CloudXInterstitialAdapterFactory() {
    /**
     * Each call builds a new adapter. Context, server extras, markup, listener and logger pass
     * through unchanged, while sdkVersion comes from this module's CloudXSdkVersion rather than
     * from the params.
     */
    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter =
        InMobiInterstitialAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger,
            sdkVersion = CloudXSdkVersion,
        )
}
