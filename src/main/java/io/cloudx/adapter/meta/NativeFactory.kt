/*
 * Builds the Meta native adapter; local extras without a value are left out.
 */
package io.cloudx.adapter.meta

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams

@Keep
object NativeFactory : CloudXNativeAdAdapterFactory() {
    /**
     * localExtras is narrowed to non-null values, and entries whose value is null are dropped. For
     * example, {a=1, b=null} becomes {a=1}, so the !! that follows cannot throw.
     */
    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter =
        MetaNativeAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            localExtras = params.localExtras.filterValues { it != null }.mapValues { it.value!! },
            adm = params.adm,
            listener = params.listener,
            logger = params.logger,
        )
}
