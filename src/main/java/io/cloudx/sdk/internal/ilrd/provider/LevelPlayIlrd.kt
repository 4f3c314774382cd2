/*
 * Turns LevelPlay impression-level revenue callbacks into a stream of IlrdProviderEvent on
 * `events`. subscribe registers one LevelPlay listener, and `_callback` keeps a second call from
 * adding another. Each impression launches a coroutine on `scope` that maps the data through
 * createModel and emits it. unsubscribe removes that listener and clears `_callback`, so a later
 * subscribe registers a new one. Both calls first touch LevelPlay classes, so a missing SDK throws
 * inside the try and comes back as CXResult.Failure.
 */
package io.cloudx.sdk.internal.ilrd.provider

import androidx.annotation.VisibleForTesting

import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class LevelPlayIlrd(
    private val scope: CoroutineScope = ThreadUtils.createIOScope("LevelPlayIlrd")
) : IlrdProvider {

    companion object {
        private val logger = CXLogger.forComponent("LevelPlayIlrd")

        /**
         * Null, empty and whitespace-only strings all become null: `this?.isBlank() != false` is
         * true when the receiver is null (null != false) and when it is blank.
         */
        private fun String?.nullIfBlank(): String? =
            if (this?.isBlank() != false) null else this

        private fun String.startsWithIgnoreCase(prefix: String): Boolean =
            startsWith(prefix, ignoreCase = true)

        @VisibleForTesting
        internal fun String.toAdType(): AdType? {
            return when {
                startsWithIgnoreCase("inter") -> AdType.Interstitial
                startsWithIgnoreCase("reward") -> AdType.Rewarded
                startsWithIgnoreCase("banner") -> AdType.Banner.Standard
                startsWithIgnoreCase("mrec") -> AdType.Banner.MREC
                startsWithIgnoreCase("native") -> AdType.Native
                else -> {
                    logger.w("Unknown LevelPlay ad format: $this")
                    null
                }
            }
        }
    }

    override val platform: IlrdProvider.Platform = IlrdProvider.Platform.LevelPlay

    /**
     * lazy is needed because `_events` is declared below and is still null while this property
     * initializes, so a direct read here would fail.
     */
    override val events: SharedFlow<IlrdProviderEvent> by lazy { _events.asSharedFlow() }
    /**
     * There is no replay or buffer, so emit waits for current collectors, and an event that
     * arrives with no collector is dropped.
     */
    private val _events = MutableSharedFlow<IlrdProviderEvent>()

    private var _callback: LevelPlayImpressionDataListener? = null
    private fun createCallback() = object : LevelPlayImpressionDataListener {
        override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
            // After the scope is cancelled, callbacks are ignored rather than launched.
            if (!scope.isActive) return
            scope.launch {
                _events.emit(createModel(impressionData))
            }
        }
    }

    /**
     * Blank strings become null. adUnitId falls back to the ad unit name, and
     * thirdPartyAdPlacementId falls back to the instance name.
     */
    private fun createModel(data: LevelPlayImpressionData) = IlrdProviderEvent(
        timestamp = System.currentTimeMillis(),
        platform = platform.name,
        revenue = data.revenue,
        precision = data.precision.nullIfBlank(),
        countryCode = data.country.nullIfBlank(),
        networkName = data.adNetwork.nullIfBlank(),
        adUnitId = data.mediationAdUnitId.nullIfBlank() ?: data.mediationAdUnitName.nullIfBlank(),
        id = data.instanceId.nullIfBlank(),
        rawAdFormat = data.adFormat.nullIfBlank(),
        adFormat = data.adFormat.nullIfBlank()?.toAdType(),
        creativeId = data.creativeId.nullIfBlank(),
        thirdPartyAdPlacementId = data.placement.nullIfBlank() ?: data.instanceName.nullIfBlank(),
        userSegment = data.segmentName.nullIfBlank(),
        networkPlacement = null,
    )

    /**
     * A workaround to force verify whether classpath contains all the required classes.
     * 1. `LevelPlay` and `LevelPlayImpressionData` - required for linking
     * When any of the required classes is missing - this function will throw a linking exception, as [verifyClassesAvailable]
     * is called within a try/catch block.
     */
    private fun verifyClassesAvailable() {
        LevelPlay        // Referenced for linking.
        LevelPlayImpressionData.Companion  // Referenced for linking.
    }

    override fun subscribe(): CXResult<Unit> = try {
        verifyClassesAvailable()

        // Without this guard, a repeated subscribe would register a second listener, and every
        // impression would be emitted twice.
        if (_callback == null) {
            val callback = createCallback()
            _callback = callback
            LevelPlay.addImpressionDataListener(callback)
        }

        Unit.toSuccess()
    } catch (e: Throwable) {
        CXResult.Failure(e.toCloudXError())
    }

    override fun unsubscribe(): CXResult<Unit> = try {
        verifyClassesAvailable()

        // Removes the same listener instance that subscribe added.
        _callback?.run(LevelPlay::removeImpressionDataListener)
        _callback = null

        Unit.toSuccess()
    } catch (e: Throwable) {
        CXResult.Failure(e.toCloudXError())
    }
}
