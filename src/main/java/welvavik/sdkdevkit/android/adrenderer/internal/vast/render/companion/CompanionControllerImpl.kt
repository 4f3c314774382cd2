/*
 * Runs one companion creative. On construction it prepares the companion's resource in a
 * main-thread scope and publishes the result through the resource state flow. Clicks, displays and
 * errors go out as events on a shared flow, and tracking URLs are sent through a tracker that
 * fires each list only once. saveState rebuilds the companion with only the unsent tracking lists,
 * and destroy cancels the scope and releases the prepared handler.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.vast.render.companion

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import welvavik.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import welvavik.sdkdevkit.android.adrenderer.internal.vast.render.PreparedVastResource
import welvavik.sdkdevkit.android.adrenderer.internal.vast.render.PreparedVastResourceHandler
import welvavik.sdkdevkit.android.adrenderer.internal.vast.render.prepareVastResource

internal class CompanionControllerImpl(
    companionState: CompanionState,
    private val context: Context,
    private val externalLinkHandler: ExternalLinkHandler
) : CompanionController {

    private val companion = companionState.companion
    private val tracker = CompanionVastTracker(companion.clickTracking, companion.creativeViewTracking)

    private val scope = CoroutineScope(Dispatchers.Main)

    private val _event = MutableSharedFlow<CompanionControllerEvent>()
    override val event: Flow<CompanionControllerEvent> = _event

    /**
     * Each event is emitted from a launched coroutine so non-suspending callers can use it. The
     * shared flow has no replay, so an event emitted while nothing is collecting is lost.
     */
    private fun onEvent(event: CompanionControllerEvent) = scope.launch {
        _event.emit(event)
    }

    private val _resource = MutableStateFlow<PreparedVastResource?>(null)
    override val resource: StateFlow<PreparedVastResource?> = _resource

    /**
     * The setter mirrors the handler's resource into the state flow, so observers see null until
     * preparation finishes and null again after destroy.
     */
    private var resourceHandler: PreparedVastResourceHandler? = null
        set(value) {
            field = value
            _resource.value = value?.resource
        }

    init {
        scope.launch {
            resourceHandler = prepareVastResource(
                companion.resource,
                context,
                externalLinkHandler,
                companion.widthPx, companion.heightPx,
                onClickThrough = ::onClickThrough,
                onError = ::onError
            )
        }
    }

    override fun destroy() {
        scope.cancel()
        resourceHandler?.destroy()
        resourceHandler = null
    }

    override fun onClickThrough() {
        // Without a click-through URL nothing is tracked or opened and no event is sent.
        val clickThroughUrl = companion.clickThroughUrl ?: return
        // Click trackers fire only on the first click, because the tracker clears its list after
        // sending it.
        tracker.trackClick()
        externalLinkHandler.invoke(clickThroughUrl)
        onEvent(CompanionControllerEvent.ClickThrough)
    }

    override fun onDisplayed() {
        tracker.trackCreativeView()
        onEvent(CompanionControllerEvent.Displayed)
    }

    override fun onError() {
        onEvent(CompanionControllerEvent.Error)
    }

    override suspend fun saveState(): CompanionState {
        // Lists that have already fired come back empty, so a controller restored from this state
        // does not fire them again.
        val trackerState = tracker.saveState()
        return CompanionState(
            companion.copy(
                clickTracking = trackerState.clickTracking,
                creativeViewTracking = trackerState.creativeViewTracking
            )
        )
    }
}
