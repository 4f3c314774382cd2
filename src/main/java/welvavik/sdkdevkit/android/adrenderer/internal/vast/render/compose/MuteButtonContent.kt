/*
 * Draws the mute toggle as a GenericIconButton whose icon follows the current mute state. A click
 * asks for the opposite state and then fires the optional extra handler, and the button is enabled
 * only while isPlaying is true.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.DpSize
import welvavik.sdkdevkit.android.adrenderer.internal.ui.GenericIconButton

@Composable
internal fun AnimatedVisibilityScope.MuteButtonContent(
    mute: Boolean,
    muteIcon: Painter?,
    unmuteIcon: Painter?,
    onMuteChange: (Boolean) -> Unit,
    extraOnClick: (() -> Unit)?,
    isPlaying: Boolean,
    color: Color,
    size: DpSize
) {
    // Either painter may be null and is passed on unchanged.
    val icon = if (mute) muteIcon else unmuteIcon
    GenericIconButton(
        icon = icon,
        onClick = remember(onMuteChange, mute, extraOnClick) {
            {
                // The lambda captures mute, which is why mute is a remember key. For example, with
                // mute = true a click calls onMuteChange(false).
                onMuteChange(!mute)
                extraOnClick?.invoke()
            }
        },
        enabled = isPlaying,
        iconColor = color,
        size = size,
        contentDescription = "mute/unmute"
    )
}
