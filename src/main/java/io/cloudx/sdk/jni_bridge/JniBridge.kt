/*
 * Receives the game engine's ad calls and drives interstitial, rewarded, banner and MREC ads,
 * key-values, privacy flags and the arbiter. Ads live in four concurrent maps keyed by ad unit id:
 * loads and creates put entries in, shows and per-view actions look them up, and destroys take
 * them out. Most work on ads and views is launched on a main-thread scope, so the engine's call
 * returns before that work runs. Readiness checks and single discards read or change the maps on
 * the calling thread. Each fullscreen kind also remembers its most recent load's listener, used to
 * report a show of an ad unit that has no ad.
 */
package io.cloudx.sdk.jni_bridge

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.LevelPlayBid
import io.cloudx.sdk.PubMaticBid
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXArbiterBid
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.LogcatHandler
import io.cloudx.sdk.internal.SDK_VERSION
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.banner.CXAdView
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.CXInterstitialAd
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.CXRewardedAd
import io.cloudx.sdk.internal.arbiter.CXArbiterCoordinator
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.state.SdkKeyValueState
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps launch so that expression-bodied members below return Unit instead of a Job; callers
 * therefore cannot wait on or cancel the launched work.
 */
private fun CoroutineScope.launchUnit(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> Unit
) {
    launch(context, start, block)
}

/**
 * The engine's calls, as UnityBridge hands them on. Ads are kept by ad unit id; work on ads and views
 * runs on the main thread, so these calls return at once from the engine's thread.
 */
internal object JniBridge {

    private val logger = CXLogger.forComponent("JniBridge")
    /**
     * Every launchUnit in this object goes through this scope, which is how ad and view work
     * reaches the main thread.
     */
    private val main = ThreadUtils.createMainScope("JniBridge")

    /**
     * The maps are concurrent because entries are added and removed both on the engine's calling
     * thread (load, discard, ready checks) and inside main-thread coroutines.
     */
    private val interstitials = ConcurrentHashMap<String, CXInterstitialAd>()
    private val rewardeds = ConcurrentHashMap<String, CXRewardedAd>()
    /**
     * Banners and MRECs are kept in separate maps, so the same ad unit id can have one view of
     * each kind.
     */
    private val banners = ConcurrentHashMap<String, CXAdView>()
    private val mrecs = ConcurrentHashMap<String, CXAdView>()

    // The engine's listener of each fullscreen kind, for a show of an ad unit that was never loaded.
    private var interstitialListener: CloudXInterstitialListener? = null
    /**
     * Written only inside load coroutines on main and read by show on main, so it holds the
     * listener of the latest load of any unit of that kind, not one per unit.
     */
    private var rewardedListener: CloudXRewardedListener? = null

    // Initialization

    fun initialize(activity: Activity?, appKey: String, pluginVersion: String?, listener: CloudXInitializationListener) {
        // With no Activity the SDK is not touched; the failure is reported through the listener on
        // main and is never thrown back to the caller.
        if (activity == null) {
            logger.e("initialize: no current Activity")
            main.launchUnit {
                listener.onInitializationFailed(CloudXErrorCode.INTERNAL_ERROR.toCloudXError("No current Activity to initialize with"))
            }
            return
        }
        // Only the application context is handed to the SDK, not the Activity itself.
        CXSdk.instance.initialize(activity.applicationContext, appKey, pluginVersion, listener)
    }

    /**
     * True only when the SDK's state value is Initialized; any other state reads false.
     */
    fun isInitialized(): Boolean = CXSdk.instance.initState.value is InitializationState.Initialized

    fun getVersion(): String = SDK_VERSION

    // Interstitial

    fun loadInterstitial(activity: Activity?, adUnitId: String, listener: CloudXInterstitialListener, revenueListener: CloudXAdRevenueListener) {
        val ad = interstitial(adUnitId) // kept at once, so a destroy right after the call finds it
        // The listeners are assigned before load, so the load's callbacks reach this call's
        // listeners; a second load of the same unit replaces both listeners on the same ad object.
        main.launchUnit {
            interstitialListener = listener
            ad.apply {
                this.listener = listener
                this.revenueListener = revenueListener
            }.load()
        }
    }

    /**
     * The map is read on main, so an ad discarded by destroyInterstitial before this coroutine
     * runs is treated as never loaded.
     */
    fun showInterstitial(activity: Activity?, adUnitId: String, placement: String?, customData: String?) = main.launchUnit {
        val ad = interstitials[adUnitId]
        when {
            // No ad for this unit: the failure goes to the latest interstitial load listener, and
            // to no one if no load has ever run.
            ad == null -> interstitialListener?.onAdDisplayFailed(
                UnloadedErrorCloudXAd(CloudXAdFormat.INTERSTITIAL, adUnitId, placement),
                CloudXErrorCode.AD_NOT_READY.toCloudXError("No interstitial loaded for $adUnitId")
            )
            // An ad with no Activity reports through its own listener, passing an
            // UnloadedErrorCloudXAd as the ad and the missing-Activity error.
            activity == null -> ad.listener?.onAdDisplayFailed(
                UnloadedErrorCloudXAd(CloudXAdFormat.INTERSTITIAL, adUnitId, placement), noActivityError()
            )
            else -> ad.show(activity, placement, customData)
        }
    }

    /**
     * Answered on the calling thread straight from the map; an unknown or discarded unit reads
     * false.
     */
    fun isInterstitialReady(adUnitId: String): Boolean = interstitials[adUnitId]?.isAdReady ?: false

    /**
     * Goes through interstitial(), so setting a parameter before any load creates and keeps the ad
     * for that unit, and a later load uses that same ad object.
     */
    fun setInterstitialExtraParameter(adUnitId: String, key: String, value: String?) =
        main.launchUnit { interstitial(adUnitId).setExtraParameter(key, value) }

    fun destroyInterstitial(adUnitId: String) = interstitials.discard(adUnitId)

    /**
     * Snapshots the keys first so the loop never iterates the map it is changing; every entry
     * present when this runs on main is removed and destroyed.
     */
    fun destroyAllInterstitials() = main.launchUnit {
        interstitials.keys.toList().forEach { interstitials.remove(it)?.destroy() }
    }

    /**
     * Get or create: one ad per ad unit id, made on first use by either a load or a parameter
     * call.
     */
    private fun interstitial(adUnitId: String) = interstitials.getOrPut(adUnitId) { CXInterstitialAd(adUnitId) }

    // Rewarded

    fun loadRewarded(activity: Activity?, adUnitId: String, listener: CloudXRewardedListener, revenueListener: CloudXAdRevenueListener) {
        val ad = rewarded(adUnitId) // kept at once, so a destroy right after the call finds it
        main.launchUnit {
            rewardedListener = listener
            ad.apply {
                this.listener = listener
                this.revenueListener = revenueListener
            }.load()
        }
    }

    fun showRewarded(activity: Activity?, adUnitId: String, placement: String?, customData: String?) = main.launchUnit {
        val ad = rewardeds[adUnitId]
        when {
            // Same fallback as interstitials: the latest rewarded load listener hears the failure,
            // if any load has run.
            ad == null -> rewardedListener?.onAdDisplayFailed(
                UnloadedErrorCloudXAd(CloudXAdFormat.REWARDED, adUnitId, placement),
                CloudXErrorCode.AD_NOT_READY.toCloudXError("No rewarded ad loaded for $adUnitId")
            )
            activity == null -> ad.listener?.onAdDisplayFailed(
                UnloadedErrorCloudXAd(CloudXAdFormat.REWARDED, adUnitId, placement), noActivityError()
            )
            else -> ad.show(activity, placement, customData)
        }
    }

    /**
     * Read on the calling thread like isInterstitialReady; missing units read false.
     */
    fun isRewardedReady(adUnitId: String): Boolean = rewardeds[adUnitId]?.isAdReady() ?: false

    fun setRewardedExtraParameter(adUnitId: String, key: String, value: String?) =
        main.launchUnit { rewarded(adUnitId).setExtraParameter(key, value) }

    fun destroyRewarded(adUnitId: String) = rewardeds.discard(adUnitId)

    fun destroyAllRewarded() = main.launchUnit {
        rewardeds.keys.toList().forEach { rewardeds.remove(it)?.destroy() }
    }

    private fun rewarded(adUnitId: String) = rewardeds.getOrPut(adUnitId) { CXRewardedAd(adUnitId) }

    // Banner and MREC

    fun createBanner(activity: Activity?, adUnitId: String, position: String, listener: CloudXAdViewListener, revenueListener: CloudXAdRevenueListener) =
        createAdView(banners, AdType.Banner.Standard, activity, adUnitId, position, listener, revenueListener)

    /**
     * create and these actions all run through the main scope; an action that finds no view for
     * the unit only logs a warning.
     */
    fun loadBanner(adUnitId: String) = withAdView(banners, adUnitId) { it.load() }
    fun showBanner(adUnitId: String) = withAdView(banners, adUnitId) { it.show() }
    fun hideBanner(adUnitId: String) = withAdView(banners, adUnitId) { it.hide() }
    fun setBannerPlacement(adUnitId: String, placement: String?) = withAdView(banners, adUnitId) { it.setPlacement(placement) }
    fun setBannerCustomData(adUnitId: String, customData: String?) = withAdView(banners, adUnitId) { it.setCustomData(customData) }
    fun setBannerExtraParameter(adUnitId: String, key: String, value: String?) = withAdView(banners, adUnitId) { it.setExtraParameter(key, value) }
    fun startBannerAutoRefresh(adUnitId: String) = withAdView(banners, adUnitId) { it.startAutoRefresh() }
    fun stopBannerAutoRefresh(adUnitId: String) = withAdView(banners, adUnitId) { it.stopAutoRefresh() }
    /**
     * Unlike the fullscreen destroys, the removal here happens on main, so the view stays in the
     * map until this coroutine runs.
     */
    fun destroyBanner(adUnitId: String) = main.launchUnit { banners.remove(adUnitId)?.destroy() }

    fun createMrec(activity: Activity?, adUnitId: String, position: String, listener: CloudXAdViewListener, revenueListener: CloudXAdRevenueListener) =
        createAdView(mrecs, AdType.Banner.MREC, activity, adUnitId, position, listener, revenueListener)

    fun loadMrec(adUnitId: String) = withAdView(mrecs, adUnitId) { it.load() }
    fun showMrec(adUnitId: String) = withAdView(mrecs, adUnitId) { it.show() }
    fun hideMrec(adUnitId: String) = withAdView(mrecs, adUnitId) { it.hide() }
    fun setMrecPlacement(adUnitId: String, placement: String?) = withAdView(mrecs, adUnitId) { it.setPlacement(placement) }
    fun setMrecCustomData(adUnitId: String, customData: String?) = withAdView(mrecs, adUnitId) { it.setCustomData(customData) }
    fun setMrecExtraParameter(adUnitId: String, key: String, value: String?) = withAdView(mrecs, adUnitId) { it.setExtraParameter(key, value) }
    fun startMrecAutoRefresh(adUnitId: String) = withAdView(mrecs, adUnitId) { it.startAutoRefresh() }
    fun stopMrecAutoRefresh(adUnitId: String) = withAdView(mrecs, adUnitId) { it.stopAutoRefresh() }
    fun destroyMrec(adUnitId: String) = main.launchUnit { mrecs.remove(adUnitId)?.destroy() }

    /** A second create for the same ad unit replaces the first view. */
    private fun createAdView(
        views: MutableMap<String, CXAdView>, adType: AdType.Banner, activity: Activity?, adUnitId: String,
        position: String, listener: CloudXAdViewListener, revenueListener: CloudXAdRevenueListener,
    ) = main.launchUnit {
        // No Activity: the listener's load-failed callback hears the error, and any view already
        // kept for this unit stays in place.
        if (activity == null) {
            listener.onAdLoadFailed(adUnitId, noActivityError())
            return@launchUnit
        }
        // The old view for this unit is destroyed before the new one is stored, so each map holds
        // at most one live view per unit.
        views.remove(adUnitId)?.destroy()
        // The position string is matched by name, ignoring case, falling back to BottomCenter. The
        // view is only created here; loading and showing need their own calls.
        views[adUnitId] = CXAdView(activity, adUnitId, adType, AdViewPosition.fromString(position)).apply {
            this.listener = listener
            this.revenueListener = revenueListener
        }
    }

    /**
     * A missing view is only logged; no listener is told and the action is dropped.
     */
    private fun withAdView(views: Map<String, CXAdView>, adUnitId: String, action: (CXAdView) -> Unit) = main.launchUnit {
        views[adUnitId]?.let(action) ?: logger.w("No ad view created for $adUnitId")
    }

    /** Takes the ad out of its map at once, so readiness reads false from the call on, and destroys it on main. */
    private fun <T : CloudXDestroyable> MutableMap<String, T>.discard(adUnitId: String) {
        // If the unit had no ad, nothing is launched; otherwise only the destroy waits for main.
        remove(adUnitId)?.let { main.launchUnit { it.destroy() } }
    }

    private fun noActivityError() = CloudXErrorCode.ADAPTER_MISSING_ACTIVITY.toCloudXError("No current Activity")

    // Logging, targeting, privacy

    /** The name is a CloudXLogLevel, any case; an unknown name leaves the level as it is. */
    fun setMinLogLevel(logLevelName: String) {
        // Surrounding spaces are trimmed before the case-insensitive match against each
        // CloudXLogLevel name.
        val level = CloudXLogLevel.entries.find { it.name.equals(logLevelName.trim(), ignoreCase = true) }
        if (level == null) {
            logger.w("setMinLogLevel: unknown level '$logLevelName'; kept ${LogcatHandler.minLevel}")
            return
        }
        // LogcatHandler is a single shared object, so the new minimum applies to all later logging
        // in the process.
        LogcatHandler.minLevel = level
        logger.i("Minimum log level set to $level")
    }

    fun setUserKeyValue(key: String, value: String) {
        SdkKeyValueState.setUserKeyValue(key, value)
        logger.d("User key-values: ${SdkKeyValueState.getUserKeyValues()}")
    }

    fun setAppKeyValue(key: String, value: String) {
        SdkKeyValueState.setAppKeyValue(key, value)
        logger.d("App key-values: ${SdkKeyValueState.getAppKeyValues()}")
    }

    fun clearAllKeyValues() {
        SdkKeyValueState.clear()
        logger.d("Key-values and hashed user id cleared")
    }

    fun setHashedUserId(hashedUserId: String) {
        SdkKeyValueState.setHashedUserId(hashedUserId)
        logger.d("Hashed user id set")
    }

    /** 1 = consent given, 0 = refused, anything else = unknown. */
    fun setHasUserConsentState(state: Int) {
        // For example, 1 gives true, 0 gives false, and -1 or 2 give null.
        ManualPrivacyState.hasUserConsent = state.toTriState()
        logger.d("Manual user consent: ${ManualPrivacyState.hasUserConsent}")
    }

    /** 1 = do not sell, 0 = selling allowed, anything else = unknown. */
    fun setDoNotSellState(state: Int) {
        ManualPrivacyState.isDoNotSell = state.toTriState()
        logger.d("Manual do-not-sell: ${ManualPrivacyState.isDoNotSell}")
    }

    /**
     * Turns the engine's integer flags into a nullable Boolean, with null meaning unknown.
     */
    private fun Int.toTriState(): Boolean? = when (this) {
        1 -> true
        0 -> false
        else -> null
    }

    // Arbiter

    /**
     * Runs the arbiter over a JSON array of bids (keys as the arbiter request writes them); the
     * listener hears exactly once, on the main thread. Malformed JSON counts as no bids.
     */
    fun arbiter(bidsJson: String, listener: CloudXArbiterListener) {
        // Any parse failure, such as a missing required key or a non-numeric revenue, becomes an
        // empty bid list, so the arbiter still runs rather than the call throwing.
        val bids = try {
            parseArbiterBids(bidsJson)
        } catch (e: Exception) {
            logger.e("arbiter: malformed bids JSON", e)
            emptyList()
        }
        // A new coordinator is built per call, so no arbiter state carries over between calls.
        CXArbiterCoordinator().run(CloudXArbiterConfiguration(bids), listener)
    }

    /**
     * Throws JSONException on bad input: bidId and platform are required on every element, revenue
     * on CloudX and LevelPlay bids, and price on PubMatic bids. Other fields fall back to
     * optString's empty string or to null. For example, {"bidId":"b7","platform":"acme"} becomes
     * OtherBid("b7", "ACME", empty extras).
     */
    internal fun parseArbiterBids(json: String): List<CloudXArbiterBid> {
        val array = JSONArray(json)
        return (0 until array.length()).map { i ->
            val bid = array.getJSONObject(i)
            val id = bid.getString("bidId")
            // An absent or non-object extras gives an empty map; each extras value is read with
            // getString.
            val extras = bid.optJSONObject("extras")?.let { e -> e.keys().asSequence().associateWith { e.getString(it) } }.orEmpty()
            // The platform is upper-cased before comparison with each known platform's name; a
            // name that matches none keeps its upper-cased form in OtherBid.
            when (val platform = bid.getString("platform").uppercase()) {
                CloudXArbiterPlatform.CLOUDX.name -> CXArbiterBid(
                    id = id,
                    adUnitId = bid.optString("adUnitId"),
                    networkName = bid.optString("networkName"),
                    networkPlacement = bid.optNullableString("networkPlacement"),
                    revenue = bid.getDouble("revenue"),
                    auctionPayload = bid.optString("auctionPayload"),
                    bidPayload = bid.optString("bidPayload"),
                    arbiterAuctionPayload = bid.optNullableString("arbiterAuctionPayload"),
                    arbiterBidPayload = bid.optNullableString("arbiterBidPayload"),
                    extras = extras,
                )
                CloudXArbiterPlatform.LEVELPLAY.name ->
                    LevelPlayBid(id, bid.optString("networkName"), bid.getDouble("revenue"), bid.optString("precision"), extras)
                CloudXArbiterPlatform.PUBMATIC.name ->
                    PubMaticBid(id, bid.getDouble("price"), bid.optNullableString("partnerName"), extras)
                else -> OtherBid(id, platform, extras)
            }
        }
    }

    /**
     * isNull is true both for a missing key and for an explicit JSON null, so both give null; any
     * other value comes back through getString.
     */
    private fun JSONObject.optNullableString(key: String): String? = if (isNull(key)) null else getString(key)

    /** A bid of a platform the SDK has no type for: the arbiter server may still judge it. */
    private data class OtherBid(override val id: String, val platformName: String, override val extras: Map<String, String>) : CloudXArbiterBid {
        // An anonymous platform carrying only the upper-cased name, built separately for each bid.
        override val platform: CloudXArbiterPlatform = object : CloudXArbiterPlatform {
            override val name: String = platformName
        }
    }
}
