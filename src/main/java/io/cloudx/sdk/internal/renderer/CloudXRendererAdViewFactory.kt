/*
 * Builds the banner adapter for a bid's markup. HTML creatives get an MRAID web view and an MRAID
 * manager that share one external link handler and the inline placement type, and both are handed
 * to the banner adapter along with the caller's listener. VAST creatives throw instead of
 * returning an adapter.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.renderer.mraid.MraidBidBanner
import io.cloudx.sdk.internal.renderer.mraid.MraidManager
import io.cloudx.sdk.internal.renderer.mraid.MraidPlacementType
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView

internal object CloudXRendererAdViewFactory {
    fun create(
        context: Context,
        adm: String,
        listener: CloudXAdViewAdapterListener,
        creativeType: CreativeType,
        advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context),
        rendererTelemetry: RendererTelemetry,
    ): CloudXAdViewAdapter {
        logger.d("Creating banner adapter with creativeType=$creativeType")
        // The when covers every CreativeType value, so adding a value forces a new branch here.
        return when (creativeType) {
            CreativeType.HTML -> {
                // One handler instance goes to both the web view and the manager, so links opened
                // from either side launch the same way.
                val linkHandler = ExternalLinkHandlerImpl(context)
                val mraidPlacementType = MraidPlacementType.INLINE
                val webView = MraidWebView(
                    context = context,
                    placementType = mraidPlacementType,
                    externalLinkHandler = linkHandler,
                    telemetry = rendererTelemetry,
                )

                // The manager gets a wrapped listener that turns MRAID open-url events into
                // clicks, while the banner adapter gets the raw listener.
                val mraidManager = MraidManager(
                    context = context,
                    webView = webView,
                    externalLinkHandler = linkHandler,
                    listener = createBannerMraidManagerListener(listener),
                    placementType = mraidPlacementType,
                    rendererTelemetry = rendererTelemetry,
                )
                MraidBidBanner(
                    adm = adm,
                    listener = listener,
                    mraidWebView = webView,
                    mraidManager = mraidManager,
                    advertisingIdProvider = advertisingIdProvider,
                    rendererTelemetry = rendererTelemetry,
                )
            }

            CreativeType.VAST -> {
                // The exception reaches the caller of create directly, so no adapter is built and
                // no listener callback fires for VAST.
                throw IllegalStateException("VAST banner not yet supported")
            }
        }
    }
}
