/*
 * Keeps one Mintegral bid interstitial handler and one bid rewarded-video handler per unit ID and
 * creates each on first request. Handlers are never removed, so one instance is reused for every
 * later request on that unit ID. Each handler type has its own lock, so creating one kind never
 * waits on the other.
 */
package io.cloudx.adapter.mintegral

import android.content.Context

import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.out.MBBidRewardVideoHandler

import java.util.concurrent.ConcurrentHashMap

/**
 * 以 unitId 为单位的handler cache,
 * 用于存放和缓存mintegral广告handler实例
 *
 * 需要维护的handler类型
 * - [MBBidNewInterstitialHandler]
 * - [MBBidRewardVideoHandler]
 */
internal object MintegralHandlerCache {

    private val interstitialHandlers = ConcurrentHashMap<String, MBBidNewInterstitialHandler>()
    private val rewardedHandlers = ConcurrentHashMap<String, MBBidRewardVideoHandler>()
    /**
     * Holding the lock around getOrPut makes the check and the creation one step, so concurrent
     * callers with the same unitId never build two handlers.
     */
    private val interstitialLock = Any()
    private val rewardedLock = Any()

    fun getOrCreateInterstitialHandler(
        context: Context,
        placementId: String,
        unitId: String,
    ): MBBidNewInterstitialHandler {
        return synchronized(interstitialLock) {
            // Only unitId is the key. A later call with the same unitId but a different
            // placementId gets the handler built with the first placementId.
            interstitialHandlers.getOrPut(unitId) {
                // Built with the application context, so the cached handler does not hold on to a
                // short-lived context passed in by the caller.
                MBBidNewInterstitialHandler(
                    context.applicationContext,
                    placementId,
                    unitId,
                )
            }
        }
    }

    fun getOrCreateRewardedHandler(
        context: Context,
        placementId: String,
        unitId: String,
    ): MBBidRewardVideoHandler {
        return synchronized(rewardedLock) {
            // Follows the same rules as the interstitial map, under rewardedLock instead.
            rewardedHandlers.getOrPut(unitId) {
                MBBidRewardVideoHandler(
                    context.applicationContext,
                    placementId,
                    unitId,
                )
            }
        }
    }
}
