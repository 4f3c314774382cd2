/*
 * Shows an ad WebView full screen inside an Activity, with an optional close countdown button
 * drawn over it. AdWebViewScreen owns the canClose state and asks a renderer factory for a classic
 * View. The default factory wraps AdWebViewRenderer in a ComposeView. Close clicks and back
 * presses both pass through one gate that calls onClose only after canClose is true. The button's
 * didClose callback is what flips canClose to true.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.ui

import android.app.Activity
import android.content.Context
import android.view.View
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.viewinterop.AndroidView
import welvavik.sdkdevkit.android.adrenderer.internal.ui.theme.Theme

@Composable
fun AdWebViewRenderer(
    webView: WebView,
    closeDelaySeconds: Int,
    canClose: MutableState<Boolean>,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color.Black,
    AdCloseCountdownButton: (@Composable BoxScope.(enabled: Boolean, closeDelaySeconds: Int, canClose: Boolean, didClose: () -> Unit, onCloseClick: () -> Unit) -> Unit)? = defaultAdCloseCountdownButton(),
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundColor)
    ) {
        AdWebView(webView, Modifier.fillMaxSize())

        // The button gets a snapshot of canClose plus a didClose callback that writes true back
        // into the shared state. With a null button, nothing here sets canClose.
        AdCloseCountdownButton?.invoke(
            /* BoxScope */ this,
            /* enabled = */ true,
            /* closeDelaySeconds = */ closeDelaySeconds,
            /* canClose = */ canClose.value,
            /* didClose = */ { canClose.value = true },
            /* onCloseClick = */ onClose
        )
    }
}

@Composable
fun Activity.AdWebViewScreen(
    webView: WebView,
    closeDelaySeconds: Int,
    onClose: () -> Unit,
    AdWebViewRenderer: (Context, WebView, Int, MutableState<Boolean>, onClose: () -> Unit) -> View = defaultAdWebViewRenderer(),
) {
    Theme {
        // Keyed on closeDelaySeconds and saved across recreation. A delay of 0 starts closable. A
        // delay of 5 starts false and stays false until didClose runs.
        val canClose = rememberSaveable(closeDelaySeconds) { mutableStateOf(closeDelaySeconds == 0) }

        // Closes only once closing is allowed.
        fun fireOnClose() {
            // A close request before the countdown ends, such as an early back press, is silently
            // dropped.
            if (canClose.value) {
                onClose()
            }
        }

        // The factory receives the MutableState itself rather than its value, so the embedded
        // renderer sees later changes.
        AndroidView(
            factory = {
                AdWebViewRenderer(
                    it,
                    webView,
                    closeDelaySeconds,
                    canClose,
                    { fireOnClose() }
                )
            }
        )

        // Disable Ad back navigation
        BackHandler {
            // Back presses never leave the screen directly; they reuse the same gate as the close
            // button.
            fireOnClose()
        }

        HideSystemUI(this@AdWebViewScreen)
    }
}

/**
 * Returns the factory. The button provider is invoked inside setContent because it is composable.
 */
fun defaultAdWebViewRenderer(
    backgroundColor: Color = Color.Black,
    AdCloseCountdownButton: @Composable () -> @Composable (BoxScope.(enabled: Boolean, closeDelaySeconds: Int, canClose: Boolean, didClose: () -> Unit, onCloseClick: () -> Unit) -> Unit) =
        { defaultAdCloseCountdownButton() },
): (Context, WebView, Int, MutableState<Boolean>, onClose: () -> Unit) -> View =
    { context, webView, closeDelaySeconds, canClose, onClose ->
        ComposeView(context).apply {
            setContent {
                AdWebViewRenderer(
                    webView,
                    closeDelaySeconds,
                    canClose,
                    onClose,
                    backgroundColor = backgroundColor,
                    AdCloseCountdownButton = AdCloseCountdownButton()
                )
            }
        }
    }
