/*
 * Coordinates a VAST ad made of a linear part and an optional companion part, and exposes the
 * current part, CTA, replay and close state as flows for a UI layer. Events from the linear and
 * companion controllers are collected on a main-thread scope and turned into tracking calls and
 * AdControllerEvent emissions. Completing or skipping the linear part switches to the companion,
 * which enables replay and a delayed close; if there is no companion, the ad is dismissed. The
 * close state moves from null to RequiresDelay to Available, and onClose acts only when it is
 * Available. saveState captures both controllers, the tracker and the part being shown, in the
 * same Boolean form the constructor reads.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.vast.render.ad

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import welvavik.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import welvavik.sdkdevkit.android.adrenderer.internal.vast.model.CreativeType
import welvavik.sdkdevkit.android.adrenderer.internal.vast.model.VastError
import welvavik.sdkdevkit.android.adrenderer.internal.vast.model.VastResource
import welvavik.sdkdevkit.android.adrenderer.internal.vast.render.companion.CompanionController
import welvavik.sdkdevkit.android.adrenderer.internal.vast.render.companion.CompanionControllerEvent
import welvavik.sdkdevkit.android.adrenderer.internal.vast.render.companion.CompanionControllerImpl
import welvavik.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearController
import welvavik.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearControllerEvent
import welvavik.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearControllerImpl

internal class AdControllerImpl(
    adState: AdState,
    private val externalLinkHandler: ExternalLinkHandler,
    private val activity: Activity,
    overrideSkipEnabled: Boolean?,
    overrideSkipEnabledDelaySeconds: Int,
    overrideIconEnabled: Boolean?,
    private val closeDelaySeconds: Int,
    private val privacyUrl: String?,
    ) : AdController {

    /* region Misc */
    private val scope = CoroutineScope(Dispatchers.Main)
    /* endregion */

    /* region Ad Part models */
    private val linearController: LinearController = LinearControllerImpl(
        linearState = adState.linearState,
        overrideSkipEnabled = overrideSkipEnabled,
        overrideSkipEnabledDelaySeconds = overrideSkipEnabledDelaySeconds,
        overrideIconEnabled = overrideIconEnabled,
        activity = activity,
        externalLinkHandler = externalLinkHandler,
    )

    /**
     * Built only when the restored state carries a companion, so every companion path below checks
     * for null.
     */
    private val companionController: CompanionController? = adState.companionState?.let {
        CompanionControllerImpl(
            companionState = it,
            context = activity,
            externalLinkHandler = externalLinkHandler,
        )
    }

    /**
     * The saved part is encoded as a Boolean: true resumes the linear part, false resumes the
     * companion, and null means nothing has been shown yet. A false value with no companion
     * controller also gives null.
     */
    private val _currentAdPart = MutableStateFlow<AdViewModel.AdPart?>(
        when (adState.currentAdPart) {
            true -> AdViewModel.AdPart.Linear(linearController)
            false -> companionController?.let { AdViewModel.AdPart.Companion(it) }
            else -> null
        }
    )
    override val currentAdPart: StateFlow<AdViewModel.AdPart?> = _currentAdPart
    /* endregion */

    /* region CTA */
    private val assetUri = adState.linearState.linear.networkMediaResource
    private val clickThroughUrl = adState.linearState.linear.clickThroughUrl

    /**
     * True only for a Static resource whose creative type is Image; any other companion, or no
     * companion, gives false.
     */
    private val isImageCompanion = adState.companionState?.companion?.let {
        it.resource is VastResource.Static && it.resource.resource.creativeType == CreativeType.Image
    } ?: false

    private val _ctaAvailable = MutableStateFlow(false)
    override val ctaAvailable: StateFlow<Boolean> = _ctaAvailable

    init {
        // Without a click-through URL nothing is collected, so ctaAvailable stays false for the
        // whole ad.
        if (clickThroughUrl != null) {
            currentAdPart.onEach { adPart ->
                _ctaAvailable.value = when (adPart) {
                    // CTA is offered before show and during the linear part. On a companion it is
                    // offered only for a static image, so for example an HTML companion sets it to
                    // false.
                    null -> true
                    is AdViewModel.AdPart.Linear -> true
                    is AdViewModel.AdPart.Companion -> isImageCompanion
                }
            }.launchIn(scope)
        }
    }

    /* endregion */

    /* region Replay */
    private val _canReplay = MutableStateFlow(false)
    override val canReplay: StateFlow<Boolean> = _canReplay
    /* endregion */

    /* region Misc */
    private val _event = MutableSharedFlow<AdControllerEvent>()
    override val event: Flow<AdControllerEvent> = _event

    /**
     * Emission runs in its own coroutine, so callers, including the collectors below, are not
     * suspended while subscribers of the shared flow take the event.
     */
    private fun onEvent(event: AdControllerEvent): Job {
        return scope.launch {
            _event.emit(event)
        }
    }

    init {
        scope.launch {
            // Maps linear events to tracking and outward events. Complete and Skip also move on to
            // the companion, which dismisses the ad when there is none.
            linearController.event.collect { event ->
                when (event) {
                    LinearControllerEvent.Displayed -> {
                        onImpression()
                    }
                    LinearControllerEvent.ClickThrough -> {
                        onEvent(AdControllerEvent.ClickThrough)
                    }
                    LinearControllerEvent.Error -> {
                        tracker.trackError(VastError.VastLinearError)
                        onEvent(AdControllerEvent.Error)
                    }
                    LinearControllerEvent.Complete -> {
                        onEvent(AdControllerEvent.Complete)
                        moveToCompanionAdPart()
                    }
                    LinearControllerEvent.Skip -> {
                        onEvent(AdControllerEvent.Skip)
                        moveToCompanionAdPart()
                    }
                    else -> Unit
                }
            }
        }

        scope.launch {
            companionController?.event?.collect { event ->
                when (event) {
                    CompanionControllerEvent.Displayed -> {
                        onImpression()
                    }
                    CompanionControllerEvent.ClickThrough -> {
                        onEvent(AdControllerEvent.ClickThrough)
                    }
                    // Companion errors are only tracked; unlike linear errors they emit no
                    // AdControllerEvent.
                    CompanionControllerEvent.Error -> {
                        tracker.trackError(VastError.VastCompanionError)
                    }
                    else -> Unit
                }
            }
        }
    }

    private val tracker = AdVastTracker(adState.adVastTrackerState)
    /* endregion */

    /* region Close */
    private val _closeAction = MutableStateFlow<AdViewModel.CloseAction?>(null)
    override val closeAction: StateFlow<AdViewModel.CloseAction?> = _closeAction

    private fun closeActionRequiresDelay() {
        _closeAction.value = AdViewModel.CloseAction.RequiresDelay(closeDelaySeconds)
    }

    private fun disableCloseAction() {
        _closeAction.value = null
    }
    /* endregion */

    /* region Ad Parts */
    private fun moveToCompanionAdPart() {
        val nextAdPart = companionController?.let { AdViewModel.AdPart.Companion(it) }
        // Reaching the companion enables replay and starts the close delay before the part
        // changes, so observers of currentAdPart already see the new close state.
        if (nextAdPart != null) {
            _canReplay.value = true
            closeActionRequiresDelay()
            _currentAdPart.value = nextAdPart
        } else {
            // In case there's no companion we forcefully dismiss the ad
            onCloseDelayPassed()
            // onClose returns early unless the close action is Available, so onCloseDelayPassed
            // must run first for the dismiss to go through.
            onClose()
        }
    }

    /**
     * Replay is disabled and the close action hidden while the linear part plays.
     */
    private fun moveToLinearAdPart() {
        _canReplay.value = false
        disableCloseAction()
        _currentAdPart.value = AdViewModel.AdPart.Linear(linearController)
    }
    /* endregion */

    /* region AdController */
    override fun show() {
        moveToLinearAdPart()
    }

    /**
     * Cancelling the scope first stops both event collectors, so tearing down the controllers does
     * not feed events back into this class.
     */
    override fun destroy() {
        scope.cancel()
        linearController.destroy()
        companionController?.destroy()
        _currentAdPart.value = null
    }

    /**
     * Does nothing without a click-through URL. Otherwise it tracks the click at the linear
     * player's current position along with the media resource, opens the URL, then emits
     * ClickThrough.
     */
    override fun onCTA() {
        if (clickThroughUrl == null) return

        // Track click
        val position = linearController.positionMillis

        tracker.trackClick(position, assetUri)

        // Load the click through url
        externalLinkHandler(clickThroughUrl)

        onEvent(AdControllerEvent.ClickThrough)
    }

    override fun onClose() {
        // Taps are ignored while the close action is null or still RequiresDelay.
        if (closeAction.value !is AdViewModel.CloseAction.Available) return

        // Track close
        tracker.trackClose()

        // Dismiss the ad
        onEvent(AdControllerEvent.Dismiss)
    }

    /**
     * False for both a null and an empty URL.
     */
    override val privacyAvailable = !privacyUrl.isNullOrEmpty()

    override fun onPrivacy() {
        if (privacyUrl == null) return

        externalLinkHandler(privacyUrl)
    }

    override fun onCloseDelayPassed() {
        _closeAction.value = AdViewModel.CloseAction.Available
    }

    /**
     * The tracker's return value gates the Impression event, so Displayed from either part emits
     * it only when trackImpression returns true.
     */
    private fun onImpression() {
        if (tracker.trackImpression()) {
            onEvent(AdControllerEvent.Impression)
        }
    }

    /**
     * Switches the part first, so close and replay state are reset before the linear controller
     * restarts playback.
     */
    override fun onReplay() {
        moveToLinearAdPart()
        linearController.replay()
    }

    /**
     * Suspends while each controller saves its state; the companion state is null when there is no
     * companion.
     */
    override suspend fun saveState(): AdState {
        val linearState = linearController.saveState()
        val companionState = companionController?.saveState()

        return AdState(
            linearState = linearState,
            companionState = companionState,
            adVastTrackerState = tracker.saveState(),
            currentAdPart = currentAdPart.value.let { adPart ->
                when (adPart) {
                    // Mirrors the constructor's encoding, so an AdState restored from this value
                    // resumes on the same part.
                    null -> null
                    is AdViewModel.AdPart.Linear -> true
                    is AdViewModel.AdPart.Companion -> false
                }
            }
        )
    }
    /* endregion */
}
