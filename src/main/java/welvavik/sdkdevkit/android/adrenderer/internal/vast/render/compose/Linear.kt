/*
 * Renders a VAST linear video ad as a stack of layers in one Box, with the video player filling it
 * and optional caller-supplied controls drawn over it. Player callbacks go first to
 * LinearViewModel and are then copied into local state that drives the mute and progress slots.
 * Start position, mute, skip timing and the icon come from the view model's state flows. An icon,
 * when the view model provides one, fades in at the bottom start corner.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import welvavik.sdkdevkit.android.adrenderer.internal.ui.DEFAULT_BUTTON_PADDING
import welvavik.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackProgress
import welvavik.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearViewModel

@Composable
internal fun Linear(
    viewModel: LinearViewModel,
    modifier: Modifier = Modifier,
    adSkipCountdownButton: (@Composable BoxScope.(
        skipEnabled: Boolean,
        skipEnabledDelaySeconds: Int,
        skipAfterSeconds: Int?,
        onSkip: () -> Unit
    ) -> Unit)? = null,
    muteButton: (@Composable BoxScope.(
        isPlaying: Boolean,
        isMuted: Boolean,
        onMuteClick: (Boolean) -> Unit
    ) -> Unit)? = null,
    progressBar: (@Composable BoxScope.(
        isPlaying: Boolean,
        progress: PlaybackProgress
    ) -> Unit)? = null
) {
    Box(modifier = modifier) {
        // Changes to these flows recompose the player, so a new start position or mute flag
        // reaches it.
        val startPosition by viewModel.startFromMillis.collectAsState()
        val isMuted by viewModel.mute.collectAsState()

        // Starts false, so the mute and progress slots see a stopped player until the player first
        // reports playing.
        var isPlaying by remember {
            mutableStateOf(false)
        }

        // Stays at Position(0, 0) until the first onProgress callback.
        var progress by remember {
            mutableStateOf<PlaybackProgress>(PlaybackProgress.Position(0, 0))
        }

        // Declared first so it sits under every overlay, and clicking it triggers click-through.
        VastVideoPlayer(
            uri = viewModel.videoUri,
            startFromMillis = startPosition,
            isMuted = isMuted,
            onIsPlaying = {
                viewModel.onIsPlaying(isPlaying = it)
                isPlaying = it
            },
            onShown = { viewModel.onDisplayed() },
            onProgress = {
                viewModel.onProgress(playbackProgress = it)
                progress = it
            },
            onError = viewModel::onError,
            modifier = Modifier
                .matchParentSize()
                .clickable(onClick = viewModel::onClickThrough)
        )

        muteButton?.invoke(this, isPlaying, isMuted, viewModel::onMuteChange)

        // Because of ?.invoke, the skip-time flow is only collected when a skip button slot is
        // passed.
        adSkipCountdownButton?.invoke(
            this,
            viewModel.skipEnabled,
            viewModel.skipEnabledDelaySeconds,
            viewModel.canSkipAfterSeconds.collectAsState().value,
            viewModel::onSkip
        )

        progressBar?.invoke(this, isPlaying, progress)

        val icon = viewModel.icon.collectAsState()

        // With no icon the layer animates out, and the let below then draws nothing.
        AnimatedVisibility(
            visible = icon.value != null,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(DEFAULT_BUTTON_PADDING)
        ) {
            icon.value?.let {
                VastIcon(
                    icon = it,
                    onDisplayed = viewModel::onIconDisplayed,
                    onClick = viewModel::onIconClick,
                )
            }
        }
    }
}
