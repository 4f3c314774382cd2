package com.ixnedor.sdk.adsbase

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Point
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics

import androidx.annotation.Keep
import androidx.annotation.UiThread
import androidx.annotation.VisibleForTesting

import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.ixnedor.sdk.ads.external.config.AdUnitConfig
import com.ixnedor.sdk.ads.external.config.ExternalAdConfig
import com.ixnedor.sdk.adsbase.adlisteners.AdDisplayListener
import com.ixnedor.sdk.adsbase.adlisteners.AdEventListener
import com.ixnedor.sdk.adsbase.adlisteners.NotDisplayedReason
import com.ixnedor.sdk.adsbase.adrules.AdRulesResult
import com.ixnedor.sdk.adsbase.cache.CacheKey
import com.ixnedor.sdk.adsbase.model.AdDetails
import com.ixnedor.sdk.adsbase.model.AdPreferences
import com.ixnedor.sdk.adsbase.remoteconfig.MetaData
import com.ixnedor.sdk.components.SdkComponents
import com.ixnedor.sdk.internal.AdListenerNotifier
import com.ixnedor.sdk.internal.ExternalInterstitialWrapper
import com.ixnedor.sdk.internal.BaseContextResolver
import com.ixnedor.sdk.internal.AdDetailsHolder
import com.ixnedor.sdk.internal.PrefsEditorWrapper
import com.ixnedor.sdk.internal.ErrorReporter
import com.ixnedor.sdk.internal.LazyProvider
import com.ixnedor.sdk.internal.PrefsProvider
import com.ixnedor.sdk.internal.TraceEvents
import com.ixnedor.sdk.internal.AutoInterstitialState
import com.ixnedor.sdk.internal.LocalBroadcastHelper
import com.ixnedor.sdk.internal.AdUtils
import com.ixnedor.sdk.internal.TracerSink
import com.ixnedor.sdk.internal.VideoAd
import com.ixnedor.sdk.internal.NetworkChecker
import com.ixnedor.sdk.internal.ExternalAdLoader
import com.ixnedor.sdk.internal.AdCache
import com.ixnedor.sdk.internal.AdTagChecker
import com.ixnedor.sdk.internal.PrefsStore
import com.ixnedor.sdk.internal.AdDisplayEvent
import com.ixnedor.sdk.internal.ExternalAd
import com.ixnedor.sdk.internal.EventBus
import com.ixnedor.sdk.internal.AdPrefsHolder
import com.ixnedor.sdk.internal.BackPressState
import com.ixnedor.sdk.internal.RewardedLoadCallback
import com.ixnedor.sdk.internal.ServerAd
import com.ixnedor.sdk.internal.AdUtilities
import com.ixnedor.sdk.internal.InterstitialLoadCallback
import com.ixnedor.sdk.internal.FullScreenCallback
import com.ixnedor.sdk.internal.DisplayResultNotifier

import java.io.Serializable
import java.util.ArrayList

/**
 * Ixnedor Interstitial Ad.
 */
@Keep
open class IxnedorInterstitialAd : Ad {

    /**
     * Custom enum for Interstitial type of ad.
     */
    @Keep
    enum class AdMode {
        @Keep
        AUTOMATIC,

        @Keep
        FULLPAGE,

        @Deprecated("")
        @Keep
        OFFERWALL,

        @Keep
        REWARDED_VIDEO,

        @Keep
        VIDEO,

        @Deprecated("")
        @Keep
        OVERLAY
    }

    /**
     * This stays null until loadInnerAdImpl stores the cache key of a load.
     */
    private var adKey: CacheKey? = null

    internal var callback: AdDisplayListener? = null

    /**
     * This is set to the ad taken for display and cleared again after a failed show.
     */
    internal var ad: CachedAd? = null

    internal var externalAd: ExternalAd? = null

    private var adMode = AdMode.AUTOMATIC

    internal var adPreferences: AdPreferences? = null

    /**
     * A single receiver is shared by all the broadcast ids registered in showAdImpl.
     */
    private val callbackBroadcastReceiver: BroadcastReceiver = CallbackReceiver(this)

    private val externalAds: LazyProvider
    private val commonPrefs: LazyProvider

    /**
     * Creates the ad with the SDK's shared components.
     *
     * @param context Context used by the ad.
     */
    @Keep
    constructor(context: Context) : this(
        context,
        null as AdPreferences.Placement?,
        SdkComponents.of(context).eventTracer,
        SdkComponents.of(context).impressionTracker,
        SdkComponents.of(context).sdkPrefs,
        SdkComponents.of(context).autoInterstitialState,
        SdkComponents.of(context).commonLocationPrefs,
        SdkComponents.of(context).consentManager,
        SdkComponents.of(context).delayedTasksExecutor,
        SdkComponents.of(context).adCacheManager,
        SdkComponents.of(context).externalAds,
        SdkComponents.of(context).commonPrefs
    )

    /**
     * The public constructor passes a null placement and takes every component from
     * SdkComponents.of(context).
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    constructor(context: Context,
                placement: AdPreferences.Placement?,
                eventTracer: LazyProvider,
                impressionTracker: LazyProvider,
                sdkPrefs: LazyProvider,
                autoInterstitialState: LazyProvider,
                commonLocationPrefs: LazyProvider,
                consentManager: LazyProvider,
                delayedTasksExecutor: LazyProvider,
                adCacheManager: LazyProvider,
                externalAds: LazyProvider,
                commonPrefs: LazyProvider) : super(
        context, placement, eventTracer, impressionTracker, sdkPrefs, autoInterstitialState,
        commonLocationPrefs, consentManager, delayedTasksExecutor, adCacheManager) {
        this.externalAds = externalAds
        this.commonPrefs = commonPrefs
    }

    /**
     * This returns null, so no service handle is used for this ad.
     */
    override fun createService(preferences: AdPreferences?, listener: AdEventListener?, adTag: String?): ServiceHandle? = null

    /**
     * Trying to load ad. [AdEventListener.onReceivedAd] callback would be the best indicator
     * wether it was successful.
     *
     * @param preferences [Keywords][AdPreferences].
     * @param listener Interface definition for a callback to be invoked when an ad has
     * completed loading.
     */
    @Deprecated("")
    @Keep
    override fun load(preferences: AdPreferences?, listener: AdEventListener?) {
        load(preferences, listener, null)
    }

    /**
     * This method load Interstitial Ad Automatic
     */
    @Keep
    fun loadAd() {
        loadAd(AdMode.AUTOMATIC, AdPreferences(), null)
    }

    /**
     * Trying to display loaded ad.
     *
     * @return Display request successfully passed the check.
     */
    @Keep
    fun showAd(): Boolean {
        return showAd(null, null)
    }

    @Deprecated("")
    @Keep
    fun showAd(tag: String?): Boolean {
        return showAd(tag, null)
    }

    @Keep
    fun showAd(listener: AdDisplayListener?): Boolean {
        return showAd(null, listener)
    }

    @Deprecated("")
    @Keep
    fun showAd(tag: String?, listener: AdDisplayListener?): Boolean {
        try {
            return showAdImpl(tag, listener)
        } catch (ex: Throwable) {
            ErrorReporter.report(ex)
            // Any throwable in the show path is reported and ends as INTERNAL_ERROR with a null
            // ad. The stored callback is used, which showAdImpl sets to the given listener first.
            notDisplayedReason = NotDisplayedReason.INTERNAL_ERROR
            DisplayResultNotifier.notifyDisplayResult(context, callback, null)
            return false
        }
    }

    /**
     * Trying to load ad. [AdEventListener.onReceivedAd] callback would be the best indicator
     * wether it was successful.
     *
     * @param preferences [Keywords][AdPreferences].
     * @param listener Interface definition for a callback to be invoked when an ad has
     * completed loading.
     * @param tag Custom tag, it is set as part of callback events.
     */
    @Deprecated("")
    @Keep
    override fun load(preferences: AdPreferences?, listener: AdEventListener?, tag: String?) {
        // When serving is disabled, the error message is set and the listener told only if a
        // listener exists. Otherwise the call silently does nothing.
        if (!canShowAd()) {
            if (listener != null) {
                setErrorMessage("serving ads disabled")
                AdListenerNotifier.notifyListener(context, listener, this, false)
            }
            return
        }

        // Without preferences, defaults are used. They are stored below, because the cache request
        // and the external path read the adPreferences field.
        val prefs = preferences ?: AdPreferences()

        if (prefs.placementId == null) {
            var current: Context = context
            val packageName = current.packageName
            val name = javaClass.name
            // Walk down the wrapped contexts until an Activity or a plain context is found
            while (true) {
                val activityName: String?
                if (current is ContextWrapper) {
                    if (current !is Activity) {
                        current = current.baseContext
                        continue
                    }
                    activityName = current.javaClass.name
                } else {
                    activityName = null
                }
                prefs.placementId = AdUtils.buildPlacementId(packageName, name, activityName, null)
                break
            }
        }

        (eventTracer.get() as TracerSink).trackLoad(this, TraceEvents.load)

        setAdPrefs(prefs)
        loadImpl(prefs, ListenerWrapper(this, listener), tag)
    }

    /**
     * This method load Interstitial Ad
     *
     * @param adPreferences [Ad Preferences][AdPreferences]
     */
    @Keep
    fun loadAd(adPreferences: AdPreferences) {
        loadAd(AdMode.AUTOMATIC, adPreferences, null)
    }

    /**
     * This method load Interstitial Ad
     *
     * @param adMode one of constant from [AdMode]
     */
    @Keep
    fun loadAd(adMode: AdMode) {
        loadAd(adMode, AdPreferences(), null)
    }

    /**
     * This method load Interstitial Ad
     *
     * @param adMode one of constant from [AdMode]
     * @param adPreferences [Ad Preferences][AdPreferences]
     */
    @Keep
    fun loadAd(adMode: AdMode, adPreferences: AdPreferences) {
        loadAd(adMode, adPreferences, null)
    }

    /**
     * This method load Interstitial Ad
     *
     * @param listener Interface definition for a callback to be invoked when an ad has
     * completed loading.
     */
    @Keep
    fun loadAd(listener: AdEventListener) {
        loadAd(listener, null)
    }

    /**
     * This method load Interstitial Ad
     *
     * @param listener Interface definition for a callback to be invoked when an ad has
     * completed loading.
     * @param tag Custom tag, it is set as part of callback events.
     */
    @Keep
    fun loadAd(listener: AdEventListener, tag: String?) {
        loadAd(AdMode.AUTOMATIC, AdPreferences(), listener, tag)
    }

    /**
     * This method load Interstitial Ad
     *
     * @param adPreferences [Ad Preferences][AdPreferences]
     * @param listener Interface definition for a callback to be invoked when an ad has
     * completed loading.
     */
    @Keep
    fun loadAd(adPreferences: AdPreferences, listener: AdEventListener) {
        loadAd(AdMode.AUTOMATIC, adPreferences, listener)
    }

    /**
     * This method load Interstitial Ad
     *
     * @param adMode one of constant from [AdMode]
     * @param listener Interface definition for a callback to be invoked when an ad has
     * completed loading.
     */
    @Keep
    fun loadAd(adMode: AdMode, listener: AdEventListener) {
        loadAd(adMode, AdPreferences(), listener)
    }

    /**
     * This method load Interstitial Ad
     *
     * @param adMode one of constant from [AdMode]
     * @param adPrefs [Ad Preferences][AdPreferences]
     * @param listener Interface definition for a callback to be invoked when an ad has
     * completed loading.
     */
    @Keep
    fun loadAd(adMode: AdMode, adPrefs: AdPreferences?, listener: AdEventListener?) {
        loadAd(adMode, adPrefs, listener, null)
    }

    /**
     * This method load Interstitial Ad
     *
     * @param adMode one of constant from [AdMode]
     * @param listener Interface definition for a callback to be invoked when an ad has
     * completed loading.
     * @param adTag Custom tag, it is set as part of callback events.
     */
    @Keep
    fun loadAd(adMode: AdMode, listener: AdEventListener?, adTag: String?) {
        loadAd(adMode, AdPreferences(), listener, adTag)
    }

    /**
     * This method load Interstitial Ad
     *
     * @param adMode one of constant from [AdMode]
     * @param adPrefs [Ad Preferences][AdPreferences]
     * @param listener Interface definition for a callback to be invoked when an ad has
     * completed loading.
     * @param adTag Custom tag, it is set as part of callback events.
     */
    @Keep
    fun loadAd(adMode: AdMode, adPrefs: AdPreferences?, listener: AdEventListener?, adTag: String?) {
        // The mode and preferences are stored before loading, because getAdMode and adPreferences
        // are read again during load and show.
        setAdMode(adMode)
        setAdPrefs(adPrefs)

        try {
            load(adPrefs, listener, adTag)
        } catch (ex: Throwable) {
            ErrorReporter.report(ex)

            // A load that throws is reported and turned into a failed-load callback, but only when
            // a listener was given.
            if (listener != null) {
                AdListenerNotifier.notifyListener(context, listener, this, false)
            }
        }
    }

    private fun isAppOnForeground(): Boolean {
        // When foreground-only is off, this is always true.
        return !AdsCommonMetaData.instance().isForegroundOnly || AdUtilities.isAppInForeground(context)
    }

    internal fun loadExternalFullscreen(listener: AdEventListener, fullscreenType: Int) {
        (eventTracer.get() as TracerSink).trackLoadStep(this, TraceEvents.externalFullscreenLoad)

        val placementAdMode = getAdMode()
        val prefs = adPreferences

        // The external path needs a non-empty adTag, because the ad unit config is looked up by
        // that tag in the remote mapping.
        if (prefs != null && !TextUtils.isEmpty(prefs.adTag)) {
            // The lookup and load run off the calling thread. Any throwable there becomes a failed
            // load rather than escaping.
            AdUtils.runInBackground {
                try {
                    val metadata = MetaData.current()
                    val externalConfig: ExternalAdConfig? = metadata.externalAdConfig
                    val config: AdUnitConfig? = if (externalConfig != null) {
                        externalConfig.mapping[adPreferences!!.adTag]
                    } else {
                        null
                    }

                    // With no external config or no mapping entry for the tag, the load fails at
                    // once.
                    if (config == null) {
                        listener.onFailedToReceiveAd(null)
                        return@runInBackground
                    }

                    (externalAds.get() as ExternalAdLoader).load(config) { externalAd ->
                        onExternalAdLoaded(listener, placementAdMode, metadata, config, externalAd as ExternalAd?)
                    }
                } catch (e: Throwable) {
                    listener.onFailedToReceiveAd(null)
                    ErrorReporter.report(e)
                }
            }
            return
        }

        listener.onFailedToReceiveAd(null)
    }

    private fun onExternalAdLoaded(listener: AdEventListener, placementAdMode: AdMode, metadata: MetaData,
                                   config: AdUnitConfig, externalAd: ExternalAd?) {
        // The screen size stays 0x0 when resources or display metrics are unavailable.
        val screenSize = Point()
        val resources: Resources? = context.resources
        if (resources != null) {
            val displayMetrics: DisplayMetrics? = resources.displayMetrics
            if (displayMetrics != null) {
                screenSize.x = displayMetrics.widthPixels
                screenSize.y = displayMetrics.heightPixels
            }
        }

        if (externalAd == null) {
            listener.onFailedToReceiveAd(null)
            return
        }

        // The ad is stored before the network load starts, so showAd takes the external path from
        // here on.
        this.externalAd = externalAd
        val onScreenTracker = ExternalAdListener(this, placementAdMode, listener, metadata, config, screenSize)

        val wrapper = externalAd as ExternalInterstitialWrapper
        wrapper.adListener = onScreenTracker
        val rewardedVideo = placementAdMode == AdMode.REWARDED_VIDEO

        val builder = AdManagerAdRequest.Builder()
        // Each configured key-value pair becomes custom targeting on the request.
        for ((key, value) in wrapper.config.keyValues) {
            builder.addCustomTargeting(key, value)
        }
        val request = builder.build()

        // REWARDED_VIDEO loads a rewarded ad; every other mode loads an Ad Manager interstitial.
        if (rewardedVideo) {
            RewardedAd.load(wrapper.context, wrapper.config.adUnitId, request, RewardedLoadCallback(wrapper))
        } else {
            AdManagerInterstitialAd.load(wrapper.context, wrapper.config.adUnitId, request, InterstitialLoadCallback(wrapper))
        }
    }

    private fun loadImpl(prefs: AdPreferences, wrapper: AdEventListener, tag: String?) {
        val adMode = getAdMode()
        val adTag = prefs.adTag

        val isRewarded = adMode == AdMode.REWARDED_VIDEO

        // AdTagChecker decides whether this load goes to the external network. Failures on that
        // path go through FailureListenerWrapper.
        if (AdTagChecker.check(false, adTag, false, isRewarded)) {
            loadExternalFullscreen(FailureListenerWrapper(this, wrapper), 1)
            return
        }

        loadInnerAdImpl(wrapper, tag)
    }

    internal fun loadInnerAdImpl(listener: AdEventListener, tag: String?) {
        (eventTracer.get() as TracerSink).trackLoadStep(this, TraceEvents.innerAdLoad)

        val mode = getAdMode()
        val prefs = this.adPreferences
                ?: AdPreferences()

        val loadCallback = CacheLoadListener(this, listener, prefs, mode)

        // adKey identifies this load's cache entry. peek and take use it, and they return nothing
        // useful until it is set.
        adKey = (adCacheManager.get() as AdCache).request(this, mode, adPreferences, loadCallback, tag)
    }

    private fun registerBroadcastReceiver(broadcastId: String) {
        val broadcastHelper = LocalBroadcastHelper.of(context)
        val receiverFilter = IntentFilter(broadcastId)
        broadcastHelper.register(callbackBroadcastReceiver, receiverFilter)
    }

    private fun setAdMode(mode: AdMode) {
        adMode = mode
    }

    private fun setAdPrefs(prefs: AdPreferences?) {
        adPreferences = prefs
    }

    /**
     * Display ad.
     *
     * @param tag Display request tag. It is set as part of callback events.
     * @return Display request successfully passed the check.
     */
    private fun showAdImpl(tag: String?, callback: AdDisplayListener?): Boolean {
        // Both fields are reset on every show, so the reason and listener from an earlier call
        // never leak into this one.
        notDisplayedReason = null
        this.callback = callback

        val adMode = getAdMode()
        var isAutoLoaded = false
        var displayed    = false
        var rulesResult: AdRulesResult? = null

        if (!canShowAd()) {
            notDisplayedReason = NotDisplayedReason.SERVING_ADS_DISABLED
            DisplayResultNotifier.notifyDisplayResult(context, this.callback, this)
            return false
        }

        // A loaded external ad takes priority over the cache. If no activity can be resolved,
        // showing falls through to the cached-ad path below.
        if (externalAd != null) {
            val activity = resolveActivityToShowAd()
            if (activity != null) {
                activity.runOnUiThread { showFullscreen(this, activity) }
                return true
            }
        }

        if (adKey == null) {
            /* When there is no previous call to load, then make call to load
             * based on the AdMode that passed in to this call.                */
            loadAd(adMode, adPreferences, null)
        }

        if (isAppOnForeground()) {
            if (isNetworkAvailable()) {
                if (isReady()) {
                    val placement = getPlacement()
                    rulesResult = shouldDisplayAd(tag, placement)
                    if (rulesResult.isDisplayable) {
                        val pendingAd = (adCacheManager.get() as AdCache).take(adKey)
                        ad = pendingAd

                        // A null result from take leaves displayed false and sets no reason, so
                        // this case is reported as INTERNAL_ERROR.
                        if (pendingAd != null) {
                            val videoAd = pendingAd as VideoAd
                            displayed = videoAd.show(tag)

                            if (displayed) {
                                EventBus.bus.post(AdDisplayEvent(tag, placement))
                                val prefs = adPreferences
                                // Counters are reset only when the ad was loaded with no
                                // preferences or with default ones.
                                if (prefs == null || prefs.equals(AdPreferences())) {
                                    // Reset the auto-load not-shown counters
                                    val notShownCountKey = AUTO_LOAD_NOT_SHOWN_PREF_KEY_PREFIX + adMode.name
                                    val editor: PrefsEditorWrapper = (commonPrefs.get() as PrefsProvider).edit()
                                    // The default and the stored value are both set to 0. For
                                    // example, the key for FULLPAGE is
                                    // "autoLoadNotShownAdPrefixFULLPAGE".
                                    editor.putDefault(notShownCountKey, 0)
                                    editor.editor.putInt(notShownCountKey, 0)
                                    // Showing an AUTOMATIC ad also clears the FULLPAGE and
                                    // OFFERWALL counters, which it covers.
                                    if (adMode == AdMode.AUTOMATIC) {
                                        val fullPageNotShownCountKey = AUTO_LOAD_NOT_SHOWN_PREF_KEY_PREFIX + AdMode.FULLPAGE.name
                                        editor.putDefault(fullPageNotShownCountKey, 0)
                                        editor.editor.putInt(fullPageNotShownCountKey, 0)

                                        val offerWallNotShownCountKey = AUTO_LOAD_NOT_SHOWN_PREF_KEY_PREFIX + AdMode.OFFERWALL.name
                                        editor.putDefault(offerWallNotShownCountKey, 0)
                                        editor.editor.putInt(offerWallNotShownCountKey, 0)
                                    }
                                    editor.apply()
                                }
                            } else {
                                val currentAd = this.ad

                                if (currentAd is Ad) {
                                    notDisplayedReason = currentAd.notDisplayedReason
                                }
                            }
                        }
                    } else {
                        notDisplayedReason = NotDisplayedReason.AD_RULES
                    }
                } else {
                    // The fallback applies only to non-video modes. The && short-circuits, so
                    // showPreparedVideoFallbackAd is never called for REWARDED_VIDEO or VIDEO.
                    isAutoLoaded = adMode != AdMode.REWARDED_VIDEO && adMode != AdMode.VIDEO
                    isAutoLoaded = isAutoLoaded && showPreparedVideoFallbackAd(tag)

                    if (!isAutoLoaded) {
                        notDisplayedReason = NotDisplayedReason.AD_NOT_READY
                    }

                    displayed = false
                }
            } else {
                notDisplayedReason = NotDisplayedReason.NETWORK_PROBLEM
                displayed = false
            }
        } else {
            notDisplayedReason = NotDisplayedReason.APP_IN_BACKGROUND
            displayed = false
        }
        // The receivers are registered only when something is on screen: the requested ad or the
        // fallback. A failed show registers nothing.
        if (displayed || isAutoLoaded) {
            registerBroadcastReceiver("com.ixnedor.sdk.HideDisplayBroadcastListener")
            registerBroadcastReceiver("com.ixnedor.sdk.ShowDisplayBroadcastListener")
            registerBroadcastReceiver("com.ixnedor.sdk.ShowFailedDisplayBroadcastListener")
            registerBroadcastReceiver("com.ixnedor.sdk.OnClickCallback")
            registerBroadcastReceiver("com.ixnedor.sdk.OnVideoCompleted")
        }
        if (!displayed) {
            var reason = this.notDisplayedReason

            // A failure path that sets no reason of its own ends as INTERNAL_ERROR. When the
            // fallback ad was shown, no reason was set either, so the field also holds
            // INTERNAL_ERROR in that case.
            if (reason == null) {
                reason = NotDisplayedReason.INTERNAL_ERROR
                this.notDisplayedReason = reason
            }
            var cachedAd: CachedAd? = (adCacheManager.get() as AdCache).peek(adKey)
            if (reason != NotDisplayedReason.AD_RULES) {
                if (isAutoLoaded) {
                    // Only the local reason sent in the report changes to
                    // AD_NOT_READY_VIDEO_FALLBACK. The notDisplayedReason field keeps its value.
                    reason = NotDisplayedReason.AD_NOT_READY_VIDEO_FALLBACK
                }
                // The ad taken for display wins over the one peeked from the cache when building
                // the report's ids.
                if (ad != null) cachedAd = ad
                var adIds: Array<String> = emptyArray()

                // A ServerAd reports its unit ids. An AdDetailsHolder reports every url of every
                // detail, flattened; for example, two details with 2 and 1 urls give 3 ids. Any
                // other ad reports an empty array.
                if (cachedAd is ServerAd) {
                    // fetch ad Ids
                    adIds = cachedAd.adUnitIds
                } else if (cachedAd is AdDetailsHolder) {
                    val details = cachedAd.details
                    val urls = ArrayList<String>()
                    if (details != null) {
                        for (detail in details as List<AdDetails>) urls.addAll(listOf(*detail.urls))
                    }
                    adIds = urls.toTypedArray()
                }
                AdUtils.reportNotDisplayed(adIds, tag, 0, reason.toString(), null)
            } else if (rulesResult != null) {
                var adIds: Array<String> = emptyArray()

                if (cachedAd is ServerAd) {
                    adIds = cachedAd.adUnitIds
                } else if (cachedAd is AdDetailsHolder) {
                    val details = cachedAd.details
                    val urls = ArrayList<String>()
                    if (details != null) {
                        for (detail in details as List<AdDetails>) urls.addAll(listOf(*detail.urls))
                    }
                    adIds = urls.toTypedArray()
                }
                AdUtils.reportNotDisplayed(adIds, tag, 0, rulesResult.reason())
            }
            ad = null
            // A shown fallback ad counts as handled, so the listener gets no not-displayed result
            // for it.
            if (!isAutoLoaded) DisplayResultNotifier.notifyDisplayResult(context, this.callback, this)
        }

        return displayed
    }

    /**
     * Tries to show an already cached non-video ad for the placement when the requested ad
     * is not ready.
     */
    private fun showPreparedVideoFallbackAd(tag: String?): Boolean {
        // The fallback requires serving enabled, video enabled in the common metadata, and video
        // fallback enabled remotely.
        if (canShowAd() && AdsCommonMetaData.instance().videoConfig.isEnabled && MetaData.current().isVideoFallbackEnabled) {
            var prefs = adPreferences

            if (prefs == null) {
                prefs = AdPreferences()
            }

            // This mutates the shared adPreferences object whenever it is non-null, so later loads
            // through this instance also ask for NON_VIDEO.
            prefs.type = Ad.AdType.NON_VIDEO

            val placement = getPlacement()
            val key = CacheKey(placement, prefs)
            val ad = (adCacheManager.get() as AdCache).peek(key)

            // The fallback ad must be ready and must also pass the ad rules for this tag and
            // placement.
            if (ad != null && ad.isReady() && shouldDisplayAd(tag, placement).isDisplayable) {
                val videoAd = ad as VideoAd

                // This marks the fallback ad as shown in place of a video.
                videoAd.setVideoCancelCallBack(true)

                return videoAd.show(tag)
            }
        }

        return false
    }

    /** @deprecated Not required.
     */
    @Deprecated("")
    @Keep
    fun onPause() {
    }

    /**
     * This method is used to restore the state of this object.
     *
     * @param savedInstanceState a [Bundle] as passed to onCreate().
     */
    @Keep
    @Deprecated("")
    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        /* Restore AdMode.       */
        val storedAdMode = savedInstanceState.getSerializable(ADMODE_KEY) as AdMode?
        adMode = storedAdMode ?: AdMode.AUTOMATIC

        /* Restore AdPreferences.   */
        val storedAdPrefs: Serializable? = savedInstanceState.getSerializable(ADPREFS_KEY)
        // Without saved preferences, the current ones are kept. A missing mode falls back to
        // AUTOMATIC.
        if (storedAdPrefs != null) {
            adPreferences = storedAdPrefs as AdPreferences
        }
    }

    /** @deprecated Not required.
     */
    @Deprecated("")
    @Keep
    fun onResume() {
        // loadAd() replaces the stored mode with AUTOMATIC and the preferences with defaults.
        if (!isReady()) loadAd()
    }

    /**
     * This method is used to save the state of this object.
     *
     * @param outState a [Bundle] as passed to onCreate().
     */
    @Keep
    @Deprecated("")
    fun onSaveInstanceState(outState: Bundle) {
        /* Save AdPreferences. */
        val prefs = adPreferences
        // Null preferences are not saved, and the restore path then keeps whatever is current.
        if (prefs != null) outState.putSerializable(ADPREFS_KEY, prefs)
        /* Save AdMode */
        outState.putSerializable(ADMODE_KEY, adMode)
    }

    /**
     * Returns the [CachedAd] taken from the cache for display.
     */
    @VisibleForTesting
    fun getAd(): CachedAd? {
        return ad
    }

    /**
     * Returns the ad id of the cached server ad.
     */
    override fun getAdId(): String? {
        val ad = (adCacheManager.get() as AdCache).peek(adKey)

        return if (ad is ServerAd) ad.adId else null
    }

    /**
     * Returns placement.
     *
     * @return the placement.
     * @see AdPreferences.Placement
     */
    override fun getPlacement(): AdPreferences.Placement? {
        val result = super.getPlacement()

        // When no placement was set on this ad, the placement of the cached ad is used.
        return if (result == null && adKey != null && (adCacheManager.get() as AdCache).peek(adKey) != null) {
            ((adCacheManager.get() as AdCache).peek(adKey) as Ad).getPlacement()
        } else result
    }

    override fun getState(): Ad.AdState {
        val cached = (adCacheManager.get() as AdCache).peek(adKey)

        // Before any load, or once the entry is gone, the state is UN_INITIALIZED.
        return if (cached != null) cached.getState() else Ad.AdState.UN_INITIALIZED
    }

    override fun isBelowMinCPM(): Boolean {
        val cached = (adCacheManager.get() as AdCache).peek(adKey)

        // With nothing cached, this reports false.
        return if (cached != null) cached.isBelowMinCPM() else false
    }

    /**
     * This method returns the current [AdMode].
     */
    protected open fun getAdMode(): AdMode {
        return adMode
    }

    /**
     * Unregisters the callback receiver and asks the ad activity to close.
     */
    @Deprecated("")
    @Keep
    fun close() {
        // The receiver is unregistered before the close request is broadcast.
        LocalBroadcastHelper.of(context).unregister(callbackBroadcastReceiver)

        LocalBroadcastHelper.of(context).send(Intent("com.ixnedor.sdk.CloseAdActivity"))
    }

    /** @return The bid token of the cached server ad, or null.
     */
    fun getBidToken(): String? {
        val ad = (adCacheManager.get() as AdCache).peek(adKey)

        if (ad is ServerAd) {
            return AdUtilities.replaceMacro(ad.bidPayload, "@bidToken@", "@bidToken@")
        }

        return null
    }

    @Deprecated("")
    @Keep
    override fun isReady(): Boolean {
        val cached = (adCacheManager.get() as AdCache).peek(adKey)

        // With nothing cached, the ad is not ready.
        return if (cached != null) cached.isReady() else false
    }

    /**
     * Shows the exit ad.
     */
    @Deprecated("")
    @Keep
    @UiThread
    fun onBackPressed() {
        showAd("exit_ad")
        // The back press is marked handled whether or not the exit ad was shown.
        val state: BackPressState = AdPrefsHolder.state
        state.isPending = false
        state.isHandled = true
    }

    /**
     * Checks to see if device is connected to internet.
     *
     * @return device connectivity to internet.
     */
    fun isNetworkAvailable(): Boolean {
        return (SdkComponents.of(context).networkChecker.get() as NetworkChecker).isConnected()
    }

    /**
     * Evaluates the ad rules for the given display tag and placement.
     *
     * @return AdRulesResult
     */
    protected open fun shouldDisplayAd(displayTag: String?, placement: AdPreferences.Placement?): AdRulesResult {
        return AdsCommonMetaData.instance().rules.evaluate(displayTag, placement)
    }

    /**
     * Call back called whenever a video ad is completed
     */
    protected open fun onVideoCompleted() {
        // override in your class
    }

    companion object {
        private const val LOG_TAG = "IxnedorInterstitialAd"
        private var testMode = false
        private const val ADPREFS_KEY = "AdPrefs"
        private const val ADMODE_KEY = "AdMode"

        private const val AUTO_LOAD_NOT_SHOWN_PREF_KEY_PREFIX = "autoLoadNotShownAdPrefix"

        @JvmStatic
        @Keep
        @Deprecated("Use {@link IxnedorSDK#init(Context, String, String)}")
        fun init(context: Context, siteId: String?, dpsn: String?) {
            IxnedorSDK.init(context, siteId, dpsn)
        }

        @JvmStatic
        @Keep
        @Deprecated("Use {@link IxnedorSDK#enableConsent(Context, boolean)}")
        fun enableConsent(context: Context, shouldUseConsent: Boolean) {
            IxnedorSDK.enableConsent(context, shouldUseConsent)
        }

        @JvmStatic
        fun showFullscreen(ad: IxnedorInterstitialAd, activity: Activity) {
            val externalAd = ad.externalAd as ExternalInterstitialWrapper
            val interstitialAd: InterstitialAd? = externalAd.interstitialAd
            if (interstitialAd != null) {
                // The full-screen callback is attached before show so that show events reach the
                // wrapper. An interstitial is preferred; otherwise the rewarded ad is shown.
                interstitialAd.setFullScreenContentCallback(FullScreenCallback(externalAd))
            }
            val shownAd: InterstitialAd? = externalAd.interstitialAd
            if (shownAd != null) {
                shownAd.show(activity)
                return
            }
            externalAd.showRewarded(activity)
        }

        @Keep
        @Deprecated("Splash ads are deprecated now")
        @JvmStatic
        fun disableSplash() {
        }

        /**
         * Disable AutoInterstitial.
         */
        @Keep
        @JvmStatic
        fun disableAutoInterstitial() {
            AutoInterstitialState.instance.isEnabled = false
        }

        /**
         * Enable AutoInterstitial.
         */
        @Keep
        @JvmStatic
        fun enableAutoInterstitial() {
            AutoInterstitialState.instance.isEnabled = true
        }

        /**
         * Sets the auto interstitial preferences and resets the auto interstitial counters.
         */
        @Keep
        @JvmStatic
        fun setAutoInterstitialPreferences(preferences: AutoInterstitialPreferences?) {
            val autoInterstitialState = AutoInterstitialState.instance
            autoInterstitialState.preferences = preferences
            // -1 resets the last-shown time and the shown count for the new preferences.
            autoInterstitialState.lastShownMillis = -1
            autoInterstitialState.shownCount = -1
        }

        /**
         * Sets the common ad preferences and stores them in shared preferences.
         */
        @Keep
        @JvmStatic
        fun setCommonAdsPreferences(context: Context, preferences: SDKAdPreferences) {
            val baseContext = BaseContextResolver.resolve(context)
            // Nothing is stored when no base context resolves. Otherwise the preferences are kept
            // in memory and persisted under "shared_prefs_sdk_ad_prefs".
            if (baseContext != null) {
                val state = AdPrefsHolder.state
                state.prefs = preferences
                PrefsStore.save(baseContext, "shared_prefs_sdk_ad_prefs", preferences)
            }
        }
    }
}
