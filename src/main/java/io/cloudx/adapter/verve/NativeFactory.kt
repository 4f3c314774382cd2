/*
 * Builds Verve native ad adapters. Each create call passes the context, ad markup, listener and
 * logger from the params into a new VerveNativeAdapter.
 */
package io.cloudx.adapter.verve

import adapters.VerveNativeAdapter

import androidx.annotation.Keep

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams

@Keep
object NativeFactory : CloudXNativeAdAdapterFactory() {
    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter {
        return VerveNativeAdapter(
            context = params.context,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger,
        )
    }
}
