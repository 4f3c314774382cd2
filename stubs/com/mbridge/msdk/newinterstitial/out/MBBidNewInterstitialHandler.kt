// Stand-in for the Mintegral SDK's interstitial (com.mbridge.msdk.newinterstitial.out): see
// com/mbridge/msdk/MBridgeSDK.kt.
package com.mbridge.msdk.newinterstitial.out

import android.app.Activity
import android.content.Context
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.loadBid
import com.mbridge.msdk.out.postMain

interface NewInterstitialListener {
    fun onLoadCampaignSuccess(ids: MBridgeIds?)
    fun onResourceLoadSuccess(ids: MBridgeIds?)
    fun onResourceLoadFail(ids: MBridgeIds?, errorMessage: String?)
    fun onAdShow(ids: MBridgeIds?)
    fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?)
    fun onShowFail(ids: MBridgeIds?, errorMessage: String?)
    fun onAdClicked(ids: MBridgeIds?)
    fun onVideoComplete(ids: MBridgeIds?)
    fun onAdCloseWithNIReward(ids: MBridgeIds?, rewardInfo: RewardInfo?)
    fun onEndcardShow(ids: MBridgeIds?)
}

/** An interstitial for one placement and unit: one show per load. */
class MBBidNewInterstitialHandler(context: Context, private val placementId: String, private val unitId: String) {
    private var listener: NewInterstitialListener? = null
    private var loadedIds: MBridgeIds? = null
    val isBidReady: Boolean get() = loadedIds != null
    var creativeIdWithUnitId: String? = null
        private set

    fun setInterstitialVideoListener(listener: NewInterstitialListener?) { this.listener = listener }

    fun loadFromBid(token: String) = loadBid(placementId, unitId, token, { listener?.onResourceLoadFail(null, it) }) { ids ->
        loadedIds = ids
        creativeIdWithUnitId = "${unitId}_${token.hashCode()}"
        listener?.onLoadCampaignSuccess(ids)
        listener?.onResourceLoadSuccess(ids)
    }

    fun showFromBid(activity: Activity) {
        val ids = loadedIds ?: return postMain { listener?.onShowFail(null, "no ads available can show") }
        loadedIds = null
        // All four callbacks fire in one posted run, no ad is displayed, and the close always
        // reports a complete view. The Mintegral SDK reports a click only when the user taps.
        postMain {
            listener?.run { onAdShow(ids); onAdClicked(ids); onVideoComplete(ids); onAdClose(ids, RewardInfo(true)) }
        }
    }
}
