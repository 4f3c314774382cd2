// Stand-in for the Mintegral SDK's public ad API (com.mbridge.msdk.out): see com/mbridge/msdk/MBridgeSDK.kt.
package com.mbridge.msdk.out

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.mbridge.msdk.MBridgeSDK

object MBridgeSDKFactory {
    private val sdk = MBridgeSDK()
    @JvmStatic fun getMBridgeSDK(): MBridgeSDK = sdk
}

interface SDKInitStatusListener {
    fun onInitSuccess()
    fun onInitFail(errorMessage: String?)
}

class MBridgeIds(placementId: String, unitId: String, bidToken: String)

class RewardInfo(val isCompleteView: Boolean)

class BannerSize(type: Int, val width: Int, val height: Int) {
    companion object {
        const val MEDIUM_TYPE = 2
        const val STANDARD_TYPE = 4
        const val DEV_SET_TYPE = 5
    }
}

interface BannerAdListener {
    fun onLoadFailed(ids: MBridgeIds?, msg: String?)
    fun onLoadSuccessed(ids: MBridgeIds?)
    fun onLogImpression(ids: MBridgeIds?)
    fun onClick(ids: MBridgeIds?)
    fun onLeaveApp(ids: MBridgeIds?)
    fun showFullScreen(ids: MBridgeIds?)
    fun closeFullScreen(ids: MBridgeIds?)
    fun onCloseBanner(ids: MBridgeIds?)
}

interface RewardVideoListener {
    fun onLoadSuccess(ids: MBridgeIds?)
    fun onVideoLoadSuccess(ids: MBridgeIds?)
    fun onVideoLoadFail(ids: MBridgeIds?, errorMsg: String?)
    fun onAdShow(ids: MBridgeIds?)
    fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?)
    fun onShowFail(ids: MBridgeIds?, errorMsg: String?)
    fun onVideoAdClicked(ids: MBridgeIds?)
    fun onVideoComplete(ids: MBridgeIds?)
    fun onEndcardShow(ids: MBridgeIds?)
}

private val main = Handler(Looper.getMainLooper())

/**
 * Loads [token] for a placement and unit on the main looper; [onLoaded] gets the ids, [onFailed]
 * the reason: "init error" before init, "no ads available" for an empty token.
 */
internal fun loadBid(placementId: String, unitId: String, token: String, onFailed: (String) -> Unit, onLoaded: (MBridgeIds) -> Unit) {
    main.post {
        when {
            !MBridgeSDKFactory.getMBridgeSDK().isInitialized -> onFailed("init error")
            token.isEmpty() -> onFailed("no ads available")
            else -> onLoaded(MBridgeIds(placementId, unitId, token))
        }
    }
}

internal fun postMain(block: () -> Unit) { main.post(block) }

/** A banner view: its impression comes when it is attached once loaded; a tap is a click. */
class MBBannerView(context: Context) : View(context) {
    private var listener: BannerAdListener? = null
    private var placementId = ""
    private var unitId = ""
    private var loadedIds: MBridgeIds? = null
    var creativeIdWithUnitId: String? = null
        private set

    init { setOnClickListener { loadedIds?.let { listener?.onClick(it) } } }

    fun init(size: BannerSize, placementId: String, unitId: String) {
        this.placementId = placementId
        this.unitId = unitId
        minimumWidth = size.width
        minimumHeight = size.height
    }

    /**
     * Both setters ignore their argument in this stub. In the Mintegral SDK they set the banner's
     * auto-refresh interval and whether it shows a close button.
     */
    fun setRefreshTime(seconds: Int) {}
    fun setAllowShowCloseBtn(allow: Boolean) {}
    fun setBannerAdListener(listener: BannerAdListener?) { this.listener = listener }

    fun loadFromBid(token: String) = loadBid(placementId, unitId, token, { listener?.onLoadFailed(null, it) }) { ids ->
        loadedIds = ids
        creativeIdWithUnitId = "${unitId}_${token.hashCode()}"
        listener?.onLoadSuccessed(ids)
        if (isAttachedToWindow) listener?.onLogImpression(ids)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        loadedIds?.let { listener?.onLogImpression(it) }
    }

    fun release() { loadedIds = null; listener = null }
}

/** A rewarded video for one placement and unit: one show per load. */
class MBBidRewardVideoHandler(context: Context, private val placementId: String, private val unitId: String) {
    private var listener: RewardVideoListener? = null
    private var loadedIds: MBridgeIds? = null
    val isBidReady: Boolean get() = loadedIds != null
    var creativeIdWithUnitId: String? = null
        private set

    fun setRewardVideoListener(listener: RewardVideoListener?) { this.listener = listener }

    fun loadFromBid(token: String) = loadBid(placementId, unitId, token, { listener?.onVideoLoadFail(null, it) }) { ids ->
        loadedIds = ids
        creativeIdWithUnitId = "${unitId}_${token.hashCode()}"
        listener?.onLoadSuccess(ids)
        listener?.onVideoLoadSuccess(ids)
    }

    fun showFromBid(activity: Activity) {
        val ids = loadedIds ?: return postMain { listener?.onShowFail(null, "no ads available can show") }
        loadedIds = null
        // Every callback fires in one posted run with no video shown, and the close always reports
        // a complete view. The Mintegral SDK reports a click only when the user taps.
        postMain {
            listener?.run {
                onAdShow(ids); onVideoAdClicked(ids); onVideoComplete(ids); onEndcardShow(ids); onAdClose(ids, RewardInfo(true))
            }
        }
    }
}
