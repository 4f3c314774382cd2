/*
 * Renders the call-to-action button through VastCTA inside an AnimatedVisibilityScope, with one
 * click handler that runs onCTA and then the optional extraOnClick.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Composable
internal fun AnimatedVisibilityScope.CtaButtonContent(
    imageUri: String?,
    text: String,
    color: Color,
    textColor: Color,
    onCTA: () -> Unit,
    extraOnClick: (() -> Unit)?
) {
    // The combined click lambda is remembered and keyed on both callbacks, so recomposition reuses
    // it until either callback instance changes.
    VastCTA(
        imageUri = imageUri,
        text = text,
        color = color,
        textColor = textColor,
        onClick = remember(onCTA, extraOnClick) { { onCTA(); extraOnClick?.invoke() } }
    )
}
