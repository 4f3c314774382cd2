/*
 * Declares what an ad screen observes and the user actions it reports: which part of the ad is
 * shown, whether replay, call-to-action and privacy are offered, and how closing is gated.
 * Changing values are StateFlows, while privacyAvailable is a plain value read once.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.vast.render.ad

import androidx.compose.runtime.Stable
import kotlinx.coroutines.flow.StateFlow

import welvavik.sdkdevkit.android.adrenderer.internal.vast.render.companion.CompanionViewModel
import welvavik.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearViewModel

internal interface AdViewModel {
    val currentAdPart: StateFlow<AdPart>
    val canReplay: StateFlow<Boolean>
    val ctaAvailable: StateFlow<Boolean>
    val privacyAvailable: Boolean
    val closeAction: StateFlow<CloseAction>
    fun onCloseDelayPassed()
    fun onClose()
    fun onReplay()
    fun onCTA()
    fun onPrivacy()

    @Stable
    sealed class AdPart {
        data class Linear(val viewModel: LinearViewModel): AdPart()
        data class Companion(val viewModel: CompanionViewModel): AdPart()
    }

    @Stable
    sealed class CloseAction {
        object Available: CloseAction()
        data class RequiresDelay(val seconds: Int): CloseAction()
    }
}
