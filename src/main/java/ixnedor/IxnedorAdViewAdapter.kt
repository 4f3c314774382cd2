/*
 * Ixnedor banner and MREC adapter: renders the bid markup in an Ixnedor banner view and reports it
 * loaded with that view; display and impression come once the view is on screen.
 */
package ixnedor

import android.content.Context
import android.os.Bundle
import com.ixnedor.sdk.adsbase.IxnedorAdListener
import com.ixnedor.sdk.adsbase.IxnedorBanner
import io.cloudx.adapter.ixnedor.Initializer
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.toCloudXError

class IxnedorAdViewAdapter(
    private val context: Context,
    private val adm: String,
    private val serverExtras: Bundle,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXAdViewAdapter() {
    private var banner: IxnedorBanner? = null

    override fun load(params: CloudXAdapterLoadParams) {
        if (!Initializer.isInitialized()) {
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Ixnedor SDK not initialized"))
            return
        }
        logger.d("Loading $adViewSize Ixnedor banner")
        val view = IxnedorBanner(context).also { banner = it }
        view.loadAd(adm, object : IxnedorAdListener {
            override fun onLoaded() { listener?.onAdLoaded(view) }
            override fun onFailedToLoad(reason: String) { listener?.onAdError(ixnedorLoadError(reason)) }
            override fun onDisplayed() { listener?.onAdDisplayed(); listener?.onAdImpression() }
            override fun onClicked() { listener?.onAdClicked() }
        })
    }

    override fun destroy() {
        banner?.destroy()
        banner = null
        listener = null
    }
}

/** A failed Ixnedor load: no fill unless the SDK says it is not initialized. */
internal fun ixnedorLoadError(reason: String) =
    (if (reason.contains("not initialized")) CloudXErrorCode.ADAPTER_NOT_INITIALIZED else CloudXErrorCode.ADAPTER_NO_FILL)
        .toCloudXError("[Ixnedor] $reason")
