/*
 * Builds banner-style Ixnedor ad view adapters: each create call makes a new IxnedorAdViewAdapter
 * and passes it the params' context, markup, server extras, requested size, listener and logger
 * unchanged.
 */
package io.cloudx.adapter.ixnedor

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import ixnedor.IxnedorAdViewAdapter

@Keep
object AdViewFactory : CloudXAdViewAdapterFactory() {

    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter {
        return IxnedorAdViewAdapter(
            params.context,
            params.adm,
            params.serverExtras,
            params.adViewSize,
            params.listener,
            params.logger
        )
    }
}
