package io.cloudx.sdk.internal.renderer

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView

/**
 * A base class for WebView that ovverides certain functionality to make sure
 * that life cycle is correctly handled.
 */
internal open class BaseWebView(context: Context) : WebView(context.applicationContext) {
    // Detaches the WebView from its parent view before destroying it.
    override fun destroy() {
        (parent as? ViewGroup)?.removeView(this)
        // Children are removed and the view is detached before super.destroy(), which must run
        // last on a view no longer in any hierarchy.
        removeAllViews()
        super.destroy()
    }
}
