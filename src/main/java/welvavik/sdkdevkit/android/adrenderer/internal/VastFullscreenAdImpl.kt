/*
 * Loads a VAST ad from ad markup in the background and, once it is loaded, shows it fullscreen
 * while turning the player's control events into listener callbacks. load stores the rendered Ad
 * in vastAd and show reads it, so show must run after onLoad has fired; calling show before that
 * reports onLoadError. Both run inside one main-thread coroutine scope, so the listener is always
 * called on the main thread, and destroy cancels any pending load or show.
 */
package welvavik.sdkdevkit.android.adrenderer.internal

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import welvavik.sdkdevkit.android.adrenderer.FullscreenAd
import welvavik.sdkdevkit.android.adrenderer.internal.vast.VastActivity
import welvavik.sdkdevkit.android.adrenderer.internal.vast.VastAdLoader
import welvavik.sdkdevkit.android.adrenderer.internal.vast.render.Ad
import welvavik.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdControllerEvent
import kotlin.time.Duration

internal class VastFullscreenAdImpl(
    private val activity: Activity,
    private val adm: String,
    private var listener: VastFullscreenAdListener?,
    private val loadVast: VastAdLoader,
) : FullscreenAd<VastFullscreenAdListener, VastOptions> {

    /**
     * Null until a load succeeds; a load that finishes without a renderAd writes null back, so a
     * later show then reports onLoadError.
     */
    private var vastAd: Ad? = null
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * One-shot flags: show, impression and complete are reported at most once per instance, even
     * if show is called again, while click, dismiss, error and skip are reported every time.
     */
    private var needShowEvent = true
    private var needImpressionEvent = true
    private var needCompleteEvent = true

    override fun destroy() {
        scope.cancel()
    }

    override fun getListener(): VastFullscreenAdListener? = listener

    override fun load(timeout: Duration) {
        scope.launch {
            // withTimeoutOrNull yields null only when the timeout runs out, and that case is
            // reported as onLoadTimeout rather than as a load error.
            val result = withTimeoutOrNull(timeout) {
                loadVast(adm)
            }
            if (result != null) {
                vastAd = result.renderAd
                if (vastAd == null) {
                    listener?.onLoadError(result.error?.toString())
                } else {
                    listener?.onLoad()
                }
            } else {
                listener?.onLoadTimeout()
            }
        }
    }

    override fun setListener(listener: VastFullscreenAdListener?) {
        this.listener = listener
    }

    override fun show(options: VastOptions) {
        scope.launch {
            vastAd?.let { vast ->
                if (needShowEvent) {
                    needShowEvent = false
                    listener?.onShow()
                }

                // The event callback reads this instance's listener field when each event arrives,
                // so a listener set through setListener after show still receives later events.
                VastActivity.showAd(vast, activity, options) { event ->
                    when (event) {
                        AdControllerEvent.Complete -> {
                            if (needCompleteEvent) {
                                needCompleteEvent = false
                                listener?.onComplete()
                            }
                        }

                        AdControllerEvent.ClickThrough -> {
                            listener?.onClick()
                        }

                        AdControllerEvent.Dismiss -> {
                            listener?.onHide()
                        }

                        AdControllerEvent.Impression -> {
                            if (needImpressionEvent) {
                                needImpressionEvent = false
                                listener?.onImpression()
                            }
                        }

                        AdControllerEvent.Error -> {
                            listener?.onShowError()
                        }

                        AdControllerEvent.Skip -> {
                            listener?.onSkip()
                        }

                        else -> {
                            // other events are ignored
                        }
                    }
                }
            } ?: run {
                listener?.onLoadError()
            }
        }
    }
}
