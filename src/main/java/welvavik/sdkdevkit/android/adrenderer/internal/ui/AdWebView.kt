/*
 * Hosts an existing WebView inside Compose. The factory wraps the WebView in a new FrameLayout
 * that fills its parent and gives it a transparent background. When this composable leaves
 * composition, or the webView key changes, the WebView is destroyed.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.ui

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun AdWebView(
    webView: WebView,
    modifier: Modifier = Modifier,
) {
    AndroidView(
        factory = { context ->
            FrameLayout(context).apply {
                webView.run {
                    setBackgroundColor(Color.TRANSPARENT)
                    visibility = View.VISIBLE
                    // The WebView becomes a child of the new FrameLayout here, so it must not
                    // already have a parent.
                    this@apply.addView(
                        webView,
                        ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    )
                }
            }
        },
        modifier = modifier,
    )

    DisposableEffect(webView) {
        onDispose {
            // The destroy call is posted to the main dispatcher rather than run inline during
            // disposal.
            CoroutineScope(Dispatchers.Main).launch {
                webView.destroy()
            }
        }
    }
}
