/*
 * Forwards playback state and progress to VastProgressBar inside an AnimatedVisibilityScope and
 * adds no logic of its own.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import welvavik.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackProgress

@Composable
internal fun AnimatedVisibilityScope.ProgressBarContent(
    isPlaying: Boolean,
    progress: PlaybackProgress,
    color: Color
) {
    // The one colour given here goes only to unplayedColor, and no other colour is passed.
    VastProgressBar(
        isPlaying = isPlaying,
        progress = progress,
        unplayedColor = color
    )
}
