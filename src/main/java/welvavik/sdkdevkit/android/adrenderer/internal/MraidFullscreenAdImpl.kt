/*
 * Adapts an MRAID interstitial to the FullscreenAd interface by forwarding load, show and destroy
 * to an anonymous MraidBaseAd subclass and relaying its callbacks to the listener. Loading runs in
 * the base ad's scope under a timeout, and showing hands the fullscreen controller to
 * MraidActivity. The showCalled flag decides whether a failure is reported as a load or a show
 * error.
 */
package welvavik.sdkdevkit.android.adrenderer.internal

import android.app.Activity
import kotlin.time.Duration
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import welvavik.sdkdevkit.android.adrenderer.FullscreenAd
import welvavik.sdkdevkit.android.adrenderer.internal.mraid.MraidActivity
import welvavik.sdkdevkit.android.adrenderer.internal.mraid.MraidBaseAd
import welvavik.sdkdevkit.android.adrenderer.internal.mraid.MraidPlacementType

internal class MraidFullscreenAdImpl(
    val activity: Activity,
    adm: String,
    override var listener: FullscreenAd.Listener?,
) : FullscreenAd<FullscreenAd.Listener, AdWebViewOptions> {
    private var showCalled = false
    private val ad = object : MraidBaseAd(
        activity,
        adm,
        MraidPlacementType.Interstitial,
        onLoad = { listener?.onLoad() },
        onImpression = { listener?.onImpression() },
        onClick = { listener?.onClick() },
        onError = { this.onError() },
        AdWebViewOptions()
    ) {
        override fun closeFullscreenAdRepresentation() {
            super.closeFullscreenAdRepresentation()
            listener?.onComplete()
            listener?.onHide()
        }

        fun load(timeout: Duration) {
            scope.launch {
                // A null result, which withTimeoutOrNull returns when the timeout elapses first,
                // is reported as onLoadTimeout.
                withTimeoutOrNull(timeout) { loadAndReadyMraid() } ?: listener?.onLoadTimeout()
            }
        }

        fun show(options: AdWebViewOptions) {
            val success = MraidActivity.show(
                mraidFullscreenController,
                activity,
                options,
            )
            if (success) listener?.onShow() else listener?.onShowError()
        }
    }
    private fun onError() {
        if (showCalled) {
            listener?.onShowError()
            return
        }

        listener?.onLoadError()
    }

    override fun destroy() {
        ad.destroy()
    }

    override fun load(timeout: Duration) {
        ad.load(timeout)
    }

    override fun show(options: AdWebViewOptions) {
        // Set before showing so errors raised during display are reported as show errors.
        showCalled = true
        ad.show(options)
    }
}
