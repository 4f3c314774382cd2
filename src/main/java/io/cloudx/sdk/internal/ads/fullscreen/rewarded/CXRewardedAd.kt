/*
 * Provides the public rewarded ad object, which waits for SDK initialization, checks the ad unit
 * config, and then hands loading and showing to a RewardedManager. The init coroutine sets either
 * rewardedManager or adUnitError. Both load and show check isDestroyed first, then adUnitError,
 * then delegate to the manager. A load made while initialization is still running waits on
 * initJob. Listeners are stored here and passed to the manager once it exists. destroy cancels all
 * pending work and releases the manager.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.config.validateRewardedAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class CXRewardedAd(private val adUnitId: String) : CloudXRewardedAd {

    private val logger: CloudXLogger =
        CXLogger.forAdUnit(CXRewardedAd::class.java.simpleName, adUnitId)

    /**
     * Listener callbacks are launched in this scope rather than called inline, so they arrive
     * after the calling method returns; cancelling it in destroy drops any that are still pending.
     */
    private val scope = ThreadUtils.createMainScope(CXRewardedAd::class.java.simpleName)

    /**
     * Volatile so that a destroy call is seen by the queued load coroutine when it rechecks the
     * flag after joining initJob.
     */
    @Volatile
    private var isDestroyed = false
    /**
     * Holds values from setExtraParameter. The manager gets the snapshot function, not a copy, so
     * it can read the values at its own call time.
     */
    private val pubBidRequestExtras = PubBidRequestExtras()

    private val initJob: Job
    /**
     * Normally only one of rewardedManager and adUnitError is set, and only by initJob.
     */
    private var rewardedManager: RewardedManager? = null
    private var adUnitError: CloudXError? = null

    /**
     * Forwards to the manager if it exists. The init block copies the stored value when it creates
     * the manager, so a listener set before or after initialization still reaches it.
     */
    override var listener: CloudXRewardedListener? = null
        set(value) {
            field = value
            rewardedManager?.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            rewardedManager?.revenueListener = value
        }

    init {
        // first suspends until initState emits Initialized; the cast cannot fail because of that
        // predicate.
        initJob = scope.launch {
            val state = CXSdk.instance.initState
                .first { it is InitializationState.Initialized } as InitializationState.Initialized

            when (val result = state.sdkContext.config.validateRewardedAdUnit(adUnitId)) {
                is CXResult.Success -> {
                    rewardedManager = state.sdkContext.rewardedManagerFactory.createRewardedManager(
                        result.value,
                        pubBidRequestExtras::snapshot,
                    ).apply {
                        listener = this@CXRewardedAd.listener
                        revenueListener = this@CXRewardedAd.revenueListener
                    }
                }
                is CXResult.Failure -> {
                    val error = result.error
                    adUnitError = error
                    logger.e(error.formattedMessage)
                }
            }
        }
    }

    override fun load() {
        logger.i("load()")
        if (guardDestroyed(isDestroyed, logger, "load")) return

        //If ad unit config is invalid, immediately return error
        adUnitError?.let {
            scope.launch { listener?.onAdLoadFailed(adUnitId, it) }
            return
        }

        // Copied into a local so the null check and the call use the same instance.
        val rewardedManager = this.rewardedManager
        if (rewardedManager != null) {
            rewardedManager.load()
        } else if (CXSdk.instance.initState.value is InitializationState.Uninitialized) {
            CloudXErrorCode.NOT_INITIALIZED.toCloudXError().let { error ->
                logger.e(error.formattedMessage)
                scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
            }
        } else {
            // Initialization is in progress, so this load is queued until initJob completes.
            scope.launch {
                initJob.join()

                // Destroy or a validation failure may have happened while waiting, so both are
                // checked again before loading.
                if (isDestroyed) return@launch
                adUnitError?.let { listener?.onAdLoadFailed(adUnitId, it); return@launch }
                val manager = this@CXRewardedAd.rewardedManager
                if (manager != null) {
                    manager.load()
                } else {
                    val unavailableError = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                        "RewardedManager unavailable after initialization",
                    )
                    logger.e(unavailableError.formattedMessage)
                    listener?.onAdLoadFailed(adUnitId, unavailableError)
                }
            }
        }
    }

    override fun isAdReady(): Boolean {
        // Returns false before initialization creates the manager, after a config failure, and
        // after destroy.
        return rewardedManager?.isAdReady() ?: false
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        logger.i("show(activity)")
        if (guardDestroyed(isDestroyed, logger, "show")) return

        //If ad unit config is invalid, immediately return error
        adUnitError?.let {
            scope.launch {
                listener?.onAdDisplayFailed(
                    UnloadedErrorCloudXAd(
                        CloudXAdFormat.REWARDED,
                        adUnitId,
                        placement,
                    ), it
                )
            }
            return
        }

        val rewardedManager = this.rewardedManager
        if (rewardedManager != null) {
            rewardedManager.show(activity, placement, customData)
            return
        }

        if (CXSdk.instance.initState.value is InitializationState.Initialized) return

        CloudXErrorCode.NOT_INITIALIZED.toCloudXError().let { error ->
            logger.e(error.formattedMessage)
            scope.launch {
                listener?.onAdDisplayFailed(
                    UnloadedErrorCloudXAd(
                        CloudXAdFormat.REWARDED,
                        adUnitId,
                        placement,
                    ), error
                )
            }
        }
    }

    override fun setExtraParameter(key: String, value: Any?) {
        pubBidRequestExtras.set(key, value)
    }

    override fun destroy() {
        logger.i("destroy()")
        if (guardDestroyed(isDestroyed, logger, "destroy")) return
        // Set before cancelling so that any coroutine resuming after initJob.join sees it and
        // stops.
        isDestroyed = true

        initJob.cancel()
        scope.cancel()

        // These go through the setters, so the manager's listeners are cleared too before it is
        // destroyed.
        listener = null
        revenueListener = null
        rewardedManager?.destroy()
        rewardedManager = null
    }
}
