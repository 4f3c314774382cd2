/*
 * Declares the lifecycle of a full-screen ad that the SDK renders itself: load, show and destroy,
 * with outcomes reported through the nullable listener.
 */
package io.cloudx.sdk.internal.renderer

/**
 * A full-screen ad rendered by the SDK itself.
 */
internal interface FullscreenAd<L : FullscreenAd.Listener> {
    var listener: L?

    fun load()
    fun show()
    fun destroy()

    interface Listener {
        fun onClick()
        fun onComplete()
        fun onHide()
        fun onImpression()
        fun onLoad()
        fun onLoadError()
        fun onShow()
        fun onShowError()
    }
}
