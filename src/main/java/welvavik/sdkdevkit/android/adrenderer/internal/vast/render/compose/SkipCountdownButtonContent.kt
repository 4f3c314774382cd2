/*
 * Renders the skip button as a CountdownButton. It shows a countdown part until skipping is
 * allowed, then shows the caller's afterCountdownButtonPart. A click runs onSkip and then the
 * optional extraOnClick.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.TextUnit
import welvavik.sdkdevkit.android.adrenderer.internal.ui.CountdownButton
import welvavik.sdkdevkit.android.adrenderer.internal.ui.CountdownButtonPart

@Composable
internal fun AnimatedVisibilityScope.SkipCountdownButtonContent(
    canSkipAfterSeconds: Int?,
    afterCountdownButtonPart: CountdownButtonPart,
    onSkip: () -> Unit,
    extraOnClick: (() -> Unit)?,
    color: Color,
    size: DpSize,
    fontSize: TextUnit
) {
    // Skip is enabled only when exactly zero seconds remain. Null or any other value keeps the
    // button disabled.
    val skipEnabled = canSkipAfterSeconds == 0
    val part = if (skipEnabled) {
        afterCountdownButtonPart
    } else {
        // A null value also reaches this branch and is shown as Countdown(0), so null gives a
        // disabled button that displays 0.
        CountdownButtonPart.Countdown(canSkipAfterSeconds ?: 0)
    }
    CountdownButton(
        countdownButtonPart = part,
        modifier = Modifier,
        onClick = remember(onSkip, extraOnClick) { { onSkip(); extraOnClick?.invoke() } },
        enabled = skipEnabled,
        color = color,
        size = size,
        fontSize = fontSize
    )
}
