/*
 * An ad view that adds itself to the activity's content frame when constructed, sized from the ad
 * type's size times screen density and aligned by the chosen position. A launched init job waits
 * for the SDK's initialization state to settle, validates the ad unit and creates a BannerManager,
 * which fills this view through the container callbacks. Calls that need the manager queue behind
 * that job on one scope; listeners are forwarded when set, while placement, custom data and extra
 * parameters are read by the manager through lambdas, so changes at any time reach it. destroy
 * cancels the scope, releases the manager and detaches the view.
 */
package io.cloudx.sdk.internal.ads.banner

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.config.validateBannerAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.jni_bridge.AdViewPosition
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * A banner or MREC placed in the activity's content at [position] with the ad type's size. Once the
 * SDK is initialized and the ad unit validated for [adType], its BannerManager loads and refreshes
 * ads into this view. Calls made before then are applied in order once the manager exists.
 */
internal class CXAdView(
    activity: Activity,
    private val adUnitId: String,
    private val adType: AdType.Banner,
    position: AdViewPosition,
) : FrameLayout(activity), CXAdViewContainer {

    private val logger = CXLogger.forAdUnit("CXAdView", adUnitId)
    private val scope = ThreadUtils.createMainScope("CXAdView")
    /**
     * The visibility state handed to the manager; starts true because the view is added visible.
     */
    private val visible = MutableStateFlow(true)
    private val pubBidRequestExtras = PubBidRequestExtras()
    private var placement: String? = null
    private var customData: String? = null
    /**
     * Null until init succeeds, and again after destroy.
     */
    private var manager: BannerManager? = null

    /**
     * Forwarded at once if the manager exists; otherwise init copies the current value onto the
     * manager it creates.
     */
    var listener: CloudXAdViewListener? = null
        set(value) {
            field = value
            manager?.listener = value
        }

    var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            manager?.revenueListener = value
        }

    private val initJob = scope.launch {
        // dropWhile skips a leading Uninitialized and first then waits past Initializing, so the
        // sequence Uninitialized, Initializing, Initialized ends at Initialized, while any other
        // settled state counts as a failure.
        val state = CXSdk.instance.initState
            .dropWhile { it is InitializationState.Uninitialized }
            .first { it !is InitializationState.Initializing }
        if (state !is InitializationState.Initialized) {
            // The listener is read at this moment; one set later never hears of this failure.
            listener?.onAdLoadFailed(adUnitId, CloudXErrorCode.NOT_INITIALIZED.toCloudXError("SDK initialization failed"))
            return@launch
        }
        // Placement and custom data go in as lambdas and the extras as their snapshot function, so
        // the manager reads the current values at each use rather than copies.
        when (val result = state.sdkContext.config.validateBannerAdUnit(adUnitId, adType)) {
            is CXResult.Success -> manager = state.sdkContext.bannerManagerFactory.createBannerManager(
                context,
                result.value,
                adType,
                this@CXAdView,
                visible,
                { placement },
                { customData },
                pubBidRequestExtras::snapshot,
            ).also {
                it.listener = listener
                it.revenueListener = revenueListener
            }
            is CXResult.Failure -> {
                logger.e(result.error.formattedMessage)
                listener?.onAdLoadFailed(adUnitId, result.error)
            }
        }
    }

    init {
        // Sizes are multiplied by density and truncated: a 300 by 250 size at density 2.625 gives
        // 787 by 656 px.
        val density = resources.displayMetrics.density
        val gravity = when (position) {
            AdViewPosition.TopLeft -> Gravity.TOP or Gravity.START
            AdViewPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
            AdViewPosition.TopRight -> Gravity.TOP or Gravity.END
            AdViewPosition.CenterLeft -> Gravity.CENTER_VERTICAL or Gravity.START
            AdViewPosition.Centered -> Gravity.CENTER
            AdViewPosition.CenterRight -> Gravity.CENTER_VERTICAL or Gravity.END
            AdViewPosition.BottomLeft -> Gravity.BOTTOM or Gravity.START
            AdViewPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            AdViewPosition.BottomRight -> Gravity.BOTTOM or Gravity.END
        }
        (activity.findViewById<View>(android.R.id.content) as ViewGroup).addView(
            this,
            LayoutParams((adType.size.w * density).toInt(), (adType.size.h * density).toInt(), gravity),
        )
    }

    /** Runs [block] on the manager once init has created it (in call order); dropped if it never is. */
    private fun withManager(block: (BannerManager) -> Unit) {
        // Joining the init job means the block runs only after init has finished; if init failed
        // the manager is null and the block is skipped, and once destroy cancels the scope queued
        // blocks never run.
        scope.launch {
            initJob.join()
            manager?.let(block)
        }
    }

    /** A manual load; BannerManager refuses it with a warning while auto-refresh runs. */
    fun load() = withManager { it.load() }

    fun show() {
        // The view's own visibility and the visibility flow change together, so the manager sees
        // what the user sees.
        visibility = View.VISIBLE
        visible.value = true
    }

    fun hide() {
        visibility = View.GONE
        visible.value = false
    }

    /**
     * No manager call is needed; the manager reads the value through its lambda.
     */
    fun setPlacement(placement: String?) { this.placement = placement }

    fun setCustomData(customData: String?) { this.customData = customData }

    fun setExtraParameter(key: String, value: String?) = pubBidRequestExtras.set(key, value)

    fun startAutoRefresh() = withManager { it.startAutoRefresh() }

    fun stopAutoRefresh() = withManager { it.stopAutoRefresh() }

    fun destroy() {
        // Cancelling first keeps an unfinished init or a queued call from reaching the manager
        // after it is destroyed.
        scope.cancel()
        // Setting the listeners to null also clears them on the manager before it is destroyed.
        listener = null
        revenueListener = null
        manager?.destroy()
        manager = null
        (parent as? ViewGroup)?.removeView(this)
    }

    override fun onAdd(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onRemove(view: View) = removeView(view)
}
