/*
 * Loads and renders native ads for one ad unit by handing the work to a NativeManager, which
 * exists only after SDK initialization has finished. When the loader is built, a coroutine waits
 * for a terminal init state and validates the ad unit. It then either creates the manager or
 * records an error that every later load reports. A load made before the manager exists either
 * fails at once, if init never started, or waits for that coroutine to finish. Placement, custom
 * data and extras stay on the loader, and the manager reads them through lambdas. destroy() is
 * final, and guardDestroyed stops every public call made after it.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdLoader
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.config.validateNativeAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class CXNativeAdLoader(
    private val adUnitId: String
) : CloudXNativeAdLoader {

    private val logger: CloudXLogger = CXLogger.forAdUnit("CXNativeAdLoader", adUnitId)

    @Volatile
    private var isDestroyed = false

    /**
     * Runs the init job, deferred loads and asynchronous failure callbacks; destroy() cancels it,
     * which drops any of these still pending.
     */
    private val scope = ThreadUtils.createMainScope("CXNativeAdLoader")

    /**
     * Null until the init job succeeds, and null again after destroy(); load, render and
     * destroy(ad) choose their path by checking it.
     */
    private var nativeManager: NativeManager? = null

    // Set when SDK initialization or ad unit validation fails; reported on every load attempt.
    private var adUnitError: CloudXError? = null

    private var placement: String? = null
    private var customData: String? = null
    private val pubBidRequestExtras = PubBidRequestExtras()
    /**
     * Null values are never stored here: setLocalExtraParameter removes the key instead, as
     * ConcurrentHashMap does not accept nulls.
     */
    private val adapterLocalExtras = ConcurrentHashMap<String, Any>()

    /**
     * These flags are read only when buildAdapterLocalExtras runs, so a change affects the next
     * request, not one already built.
     */
    @Volatile
    override var isStartVideoUnmuted: Boolean = false

    @Volatile
    override var isVideoFullScreenDisabled: Boolean = false

    @Volatile
    override var isVideoMediaControlsHidden: Boolean = false

    override var nativeAdListener: CloudXNativeAdListener? = null
        set(value) {
            field = value
            // If the manager does not exist yet, the init job copies the current listener into it
            // on creation, so setting the listener before or after init both work.
            nativeManager?.nativeAdListener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            nativeManager?.revenueListener = value
        }

    // Waits for the SDK to reach a terminal init state, then builds the NativeManager for this ad unit.
    private val initJob: Job = scope.launch {
        // With states Uninitialized, Initializing, Initialized, dropWhile skips the first and
        // first() skips the second, giving Initialized; any other non-Initializing state counts as
        // failure.
        val terminalState = CXSdk.instance.initState
            .dropWhile { it is InitializationState.Uninitialized }
            .first { it !is InitializationState.Initializing }

        if (terminalState !is InitializationState.Initialized) {
            adUnitError = CloudXErrorCode.NOT_INITIALIZED
                .toCloudXError("SDK initialization failed — native ad loader cannot function")
            logger.e(adUnitError!!.formattedMessage)
            return@launch
        }

        val sdkContext = terminalState.sdkContext
        when (val result = sdkContext.config.validateNativeAdUnit(adUnitId)) {
            is CXResult.Success -> {
                // Placement, custom data and local extras are passed as lambdas, so each request
                // reads the loader's values at that moment rather than the values at creation.
                val manager = sdkContext.nativeManagerFactory.createNativeManager(
                    result.value,
                    { placement },
                    { customData },
                    pubBidRequestExtras::snapshot,
                    { buildAdapterLocalExtras() },
                )
                manager.nativeAdListener = nativeAdListener
                manager.revenueListener = revenueListener
                nativeManager = manager
            }

            is CXResult.Failure -> {
                val error = result.error
                adUnitError = error
                logger.e(error.formattedMessage)
            }
        }
    }

    override fun loadAd(adView: CloudXNativeAdView) {
        logger.i("loadAd(adView)")
        if (guardDestroyed(isDestroyed, logger, "loadAd")) {
            return
        }
        loadInternal(adView)
    }

    override fun loadAd() {
        logger.i("loadAd()")
        if (guardDestroyed(isDestroyed, logger, "loadAd")) {
            return
        }
        loadInternal(null)
    }

    private fun loadInternal(adView: CloudXNativeAdView?) {
        // A recorded init or validation error ends every load; the callback is launched on the
        // scope, so the listener never runs inside loadAd itself.
        adUnitError?.let { error ->
            scope.launch {
                nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
            }
            return
        }

        val manager = nativeManager
        if (manager != null) {
            manager.load(adView)
            return
        }

        // While the state is Uninitialized the init job stays suspended in dropWhile, so this load
        // fails now instead of waiting until init happens to start.
        if (CXSdk.instance.initState.value is InitializationState.Uninitialized) {
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(error.formattedMessage)
            scope.launch {
                nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
            }
            return
        }

        // SDK is still initializing: defer the load until the init job has finished.
        scope.launch {
            initJob.join()
            // destroy() may have run while this coroutine waited, so no listener or manager is
            // touched after it.
            if (isDestroyed) return@launch

            adUnitError?.let { error ->
                nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
                return@launch
            }

            val readyManager = nativeManager
            if (readyManager != null) {
                readyManager.load(adView)
            } else {
                // This branch runs only when the join ends without a recorded error and without a
                // manager being set.
                val error = CloudXErrorCode.INTERNAL_ERROR
                    .toCloudXError("NativeManager unavailable after initialization")
                logger.e(error.formattedMessage)
                nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
            }
        }
    }

    override fun destroy(ad: CloudXAd) {
        logger.i("destroy(ad)")
        if (guardDestroyed(isDestroyed, logger, "destroy(ad)")) {
            return
        }
        val manager = nativeManager
        if (manager != null) {
            manager.destroyAd(ad)
            return
        }
        // A destroy(ad) call made before the manager exists only logs a warning and does nothing
        // else.
        logger.w("destroy(ad) called but NativeManager not yet available — nothing to clean up")
    }

    override fun render(adView: CloudXNativeAdView, ad: CloudXAd) {
        logger.i("render()")
        if (guardDestroyed(isDestroyed, logger, "render")) {
            return
        }
        val manager = nativeManager
        if (manager != null) {
            manager.render(adView, ad)
            return
        }
        // Unlike load failures, this one calls the listener at once rather than through the scope,
        // and it is reported as a load failure.
        val error = CloudXErrorCode.AD_NOT_READY
            .toCloudXError("render() called before ad loaded or SDK initialized")
        logger.e(error.formattedMessage)
        nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
    }

    override fun destroy() {
        logger.i("destroy()")
        if (guardDestroyed(isDestroyed, logger, "destroy")) {
            return
        }
        // Set first, so a deferred load that resumes after join sees it and stops.
        isDestroyed = true
        // Going through the setters also clears the listeners on the manager before that manager
        // is destroyed.
        nativeAdListener = null
        revenueListener = null
        nativeManager?.destroy()
        nativeManager = null
        initJob.cancel()
        scope.cancel()
    }

    override fun setPlacement(placement: String?) {
        this.placement = placement
    }

    override fun setCustomData(customData: String?) {
        this.customData = customData
    }

    override fun setExtraParameter(key: String, value: Any?) {
        pubBidRequestExtras.set(key, value)
    }

    override fun setLocalExtraParameter(key: String, value: Any?) {
        // Keys that are empty or all whitespace, such as "  ", are dropped with a warning.
        if (key.isBlank()) {
            logger.w("Ignoring local extra parameter with empty key")
            return
        }
        if (value == null) adapterLocalExtras.remove(key)
        else adapterLocalExtras[key] = value
    }

    /**
     * Returns a copy, so the manager's map does not change with later setters. A flag is added
     * only when true: with isStartVideoUnmuted false, a video_start_unmuted value set through
     * setLocalExtraParameter is kept, but when it is true the flag's true replaces that value.
     */
    internal fun buildAdapterLocalExtras(): Map<String, Any> =
        HashMap(adapterLocalExtras).apply {
            if (isVideoFullScreenDisabled) put(KEY_VIDEO_FULLSCREEN_DISABLED, true)
            if (isStartVideoUnmuted) put(KEY_START_VIDEO_UNMUTED, true)
            if (isVideoMediaControlsHidden) put(KEY_VIDEO_MEDIA_CONTROLS_HIDDEN, true)
        }

    companion object {
        const val KEY_VIDEO_FULLSCREEN_DISABLED = "video_disable_fullscreen"
        const val KEY_START_VIDEO_UNMUTED = "video_start_unmuted"
        const val KEY_VIDEO_MEDIA_CONTROLS_HIDDEN = "video_hide_media_controls"
    }

}
