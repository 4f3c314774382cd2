/*
 * Builds banner-style Verve adapters for the SDK. Each create call copies the context, ad markup,
 * requested view size, listener and logger from the params into a new VerveAdViewAdapter.
 */
package io.cloudx.adapter.verve

import adapters.VerveAdViewAdapter

import androidx.annotation.Keep

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

@Keep
object AdViewFactory : CloudXAdViewAdapterFactory() {
    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter {
        return VerveAdViewAdapter(
            context = params.context,
            adm = params.adm,
            adSize = params.adViewSize,
            listener = params.listener,
            logger = params.logger,
        )
    }
}
