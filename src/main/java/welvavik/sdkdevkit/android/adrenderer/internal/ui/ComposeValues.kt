/*
 * Holds shared size and font constants for the ad's small buttons. defaultButtonBackground sizes a
 * button, clips it to a circle and fills it with darkTransparent.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import welvavik.sdkdevkit.android.adrenderer.internal.ui.theme.darkTransparent

internal val DEFAULT_BUTTON_SIZE = 24.dp

internal val DEFAULT_BUTTON_PADDING = 16.dp

internal val DEFAULT_FONT_SIZE = 13.sp

internal val DEFAULT_BUTTON_DP_SIZE = DpSize(DEFAULT_BUTTON_SIZE, DEFAULT_BUTTON_SIZE)

/**
 * The clip comes before the background, so the fill is painted only inside the circle.
 */
internal fun Modifier.defaultButtonBackground() =
    size(DEFAULT_BUTTON_SIZE)
        .clip(CircleShape)
        .background(darkTransparent)
