package welvavik.sdkdevkit.android.adrenderer.internal

import android.content.Context
import android.view.View
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import welvavik.sdkdevkit.android.adrenderer.internal.ui.defaultAdWebViewRenderer

/**
 * The renderer receives the WebView, close delay in seconds, close-enabled state and click callback,
 * and returns the view.
 */
public class AdWebViewOptions(
    public val closeDelaySeconds: Int = 5,
    public val AdWebViewRenderer: (
        context: Context,
        webView: WebView,
        closeDelaySeconds: Int,
        closeEnabledState: MutableState<Boolean>,
        onCloseClick: () -> Unit
    ) -> View = defaultAdWebViewRenderer()
)
