/*
 * Builds the Moloco banner and MREC adapter for the CloudX SDK by copying each field of the given
 * params into a new MolocoAdViewAdapter, so every create call returns a fresh adapter that has not
 * loaded anything yet.
 */
package io.cloudx.adapter.moloco

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

@Keep
object AdViewFactory : CloudXAdViewAdapterFactory() {
    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter {
        return MolocoAdViewAdapter(
            context = params.context,
            adUnitId = params.adUnitId,
            serverExtras = params.serverExtras,
            adm = params.adm,
            adViewSize = params.adViewSize,
            listener = params.listener,
            logger = params.logger
        )
    }
}
