/*
 * Drives each network adapter end to end through CXSdk, against a StandInServer serving the same
 * settings.json that networkUnits is read from. startSdk resets the CXSdk singleton, points
 * cloudx.initServerUrl at the server and waits for initialization. Tests then load ads by unit id
 * and wait on listener callbacks, which Events records as strings, pumping the main looper through
 * await. Later tests skip the SDK's ad objects and build adapters straight from its
 * adapterFactories, recording adapter callbacks in AdapterEvents. tearDown stops the server and
 * clears ManualPrivacyState, so privacy flags set in one test do not carry into the next.
 */
package io.cloudx.adapter

import android.app.Activity
import android.os.Looper
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.ads.AdSettings
import com.inmobi.sdk.InMobiSdk
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.moloco.sdk.publisher.privacy.MolocoPrivacy
import com.unity3d.ads.metadata.MetaData
import com.vungle.ads.VunglePrivacySettings
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import com.moloco.sdk.publisher.MolocoAdError
import io.cloudx.adapter.moloco.toCloudXError
import io.cloudx.sdk.adapter.*
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.banner.CXAdView
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.CXInterstitialAd
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.CXRewardedAd
import io.cloudx.sdk.internal.ads.nativead.CXNativeAdLoader
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.jni_bridge.AdViewPosition
import io.cloudx.sdk.jni_bridge.JniBridge
import net.pubnative.lite.sdk.HyBid
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.server.StandInServer
import java.io.File

/** The eight ad networks through the SDK's own path: the config names them, their bids win, they load and show. */
@RunWith(RobolectricTestRunner::class)
class AdaptersTest {
    /**
     * Replaced mid-test by aNetworkWithoutAnAdapterIsLeftOutAndItsBidFailsTheLoad, which stops the
     * first server and starts another. tearDown stops whichever one is current.
     */
    private lateinit var server: StandInServer
    /**
     * Built on first use, so tests that never show an ad or a view create no activity.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    /**
     * aNetworkWithoutAnAdapterIsLeftOutAndItsBidFailsTheLoad mutates this object in place. That
     * stays local because JUnit builds a new test instance for each test method.
     */
    private val settings = JSONObject(File("stubs/standin/server/settings.json").readText())

    /** Every ad unit that a network's bid wins, as settings.json lists them. */
    private val networkUnits = settings.getJSONArray("adUnits").let { units ->
        (0 until units.length()).map { units.getJSONObject(it) }
            .filter { it.getJSONArray("bids").let { b -> b.length() > 0 && b.getJSONObject(0).getString("adNetwork") != "cloudx" } }
            .associate { it.getString("id") to it.getString("type") }
    }

    /**
     * One recorder serves the fullscreen, banner and native listeners. Both load callbacks write
     * the same loaded:network entry, and both load-failure callbacks write the same failed:code
     * entry, so checks read alike for every ad type. Expanded, collapsed and expired callbacks add
     * nothing to list.
     */
    private class Events : CloudXRewardedListener, CloudXAdViewListener, CloudXNativeAdListener {
        val list = mutableListOf<String>()
        override fun onAdLoaded(ad: CloudXAd) { list += "loaded:${ad.networkName}" }
        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { list += "failed:${error.code}" }
        override fun onAdDisplayed(ad: CloudXAd) { list += "displayed" }
        override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) { list += "displayFailed:${error.code}" }
        override fun onAdHidden(ad: CloudXAd) { list += "hidden" }
        override fun onAdClicked(ad: CloudXAd) { list += "clicked" }
        override fun onUserRewarded(ad: CloudXAd, reward: CloudXReward) { list += "rewarded:${reward.amount}" }
        override fun onAdExpanded(ad: CloudXAd) {}
        override fun onAdCollapsed(ad: CloudXAd) {}
        override fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd) { list += "loaded:${ad.networkName}" }
        override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) { list += "failed:${error.code}" }
        override fun onNativeAdClicked(ad: CloudXAd) { list += "clicked" }
        override fun onNativeAdClosed(ad: CloudXAd) { list += "closed" }
        override fun onNativeAdExpired(ad: CloudXAd) {}
        /**
         * Matches by prefix, so has("loaded") matches any loaded:name entry, while
         * has("rewarded:5") needs a reward amount of exactly 5.
         */
        fun has(prefix: String) = list.any { it.startsWith(prefix) }
    }

    @Before
    fun setUp() = startSdk(File("stubs/standin/server/settings.json"))

    /**
     * Must run before any ad object is created. It points cloudx.initServerUrl at the new server,
     * clears the singleton and blocks until onInitialized. An init failure makes the listener
     * throw an AssertionError that carries the error's text.
     */
    private fun startSdk(settingsFile: File) {
        server = StandInServer.start(settingsFile)
        System.setProperty("cloudx.initServerUrl", server.baseUrl() + "/config")
        // Each test starts its own SDK against its own server.
        CXSdk::class.java.getDeclaredField("created").apply { isAccessible = true }.set(null, null)
        // A plain local captured by the listener; await reads it between main-looper idles.
        var done = false
        CXSdk.instance.initialize(RuntimeEnvironment.getApplication(), "demo-app-key", "1.0", object : CloudXInitializationListener {
            override fun onInitialized() { done = true }
            override fun onInitializationFailed(error: CloudXError) = throw AssertionError(error.toString())
        })
        await { done }
    }

    @After
    fun tearDown() {
        server.stop()
        ManualPrivacyState.clear()
    }

    /**
     * Polls for up to 20 000 ms, idling the main looper each round so that posted callbacks run.
     * It then asserts the condition once more, so a timeout fails with "timed out" instead of
     * returning quietly.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("timed out", condition())
    }

    /** The view a network's stand-in SDK made, found in [root]'s tree. */
    private fun networkView(root: View): View? = when {
        root.javaClass.name.matches(Regex("^(com\\.moloco|net\\.pubnative|com\\.ixnedor|com\\.mbridge|com\\.unity3d\\.ads|com\\.vungle)\\..*")) -> root
        // Searches depth first. A matching root is returned itself; otherwise children are
        // searched in index order and the first match wins. A non-group view that does not match
        // gives null.
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { networkView(root.getChildAt(it)) }
        else -> null
    }

    /**
     * Maps a unit id to its network's display name, using the first AdNetwork whose lowercased
     * toString prefixes the id. It throws NoSuchElementException if none does. The result is
     * compared with the loaded:name entry.
     */
    private fun network(unit: String) = AdNetwork.entries.first { unit.startsWith(it.toString().lowercase()) }.networkName

    @Test
    fun eachNetworkWinsLoadsAndShowsItsFullscreenAds() {
        // Each unit gets a fresh Events, so the positions in list refer to this unit's ad only.
        for ((unit, type) in networkUnits.filterValues { it == "interstitial" || it == "rewarded" }) {
            val events = Events()
            // Both branches yield a pair of a load function and a show lambda, so the rest of the
            // loop is shared by the two ad types.
            val (load, show) = if (type == "rewarded") CXRewardedAd(unit).let { ad ->
                ad.listener = events
                ad::load to { ad.show(activity, null, null) }
            } else CXInterstitialAd(unit).let { ad ->
                ad.listener = events
                ad::load to { ad.show(activity, null, null) }
            }
            load()
            await { events.has("loaded") || events.has("failed") }
            // The first entry must be the load success naming the unit's own network. A failure,
            // or a different network winning the bid, changes this entry.
            assertEquals(unit, "loaded:${network(unit)}", events.list.first())
            show()
            await { events.has("hidden") || events.has("displayFailed") }
            // After the load entry, displayed must come second and hidden last. clicked must
            // appear somewhere in the list, and rewarded:5 must appear exactly when the unit is
            // rewarded.
            assertEquals(unit, "displayed", events.list[1])
            assertEquals(unit, "hidden", events.list.last())
            assertTrue(unit, events.has("clicked"))
            assertEquals(unit, type == "rewarded", events.has("rewarded:5"))
        }
    }

    @Test
    fun eachNetworkWinsAndShowsItsBanner() {
        for (unit in networkUnits.filterValues { it == "banner" }.keys) {
            val events = Events()
            val banner = CXAdView(activity, unit, AdType.Banner.Standard, AdViewPosition.BottomCenter).apply { listener = events }
            banner.load()
            // show is called straight after load, before the load completes. The view search below
            // still expects the network's view once loading ends.
            banner.show()
            await { events.has("loaded") || events.has("failed") }
            assertEquals(unit, "loaded:${network(unit)}", events.list.first())
            val adView = networkView(banner)
            // The network's own view must sit inside the banner and be attached to the window. A
            // click on it must then reach the listener as clicked.
            assertTrue(unit, adView != null && adView.isAttachedToWindow)
            adView!!
            adView.performClick()
            await { events.has("clicked") }
            banner.destroy()
        }
    }

    @Test
    fun eachNativeNetworkFillsTheNativeView() {
        for (unit in networkUnits.filterValues { it == "native" }.keys) {
            val events = Events()
            // Only the title and call-to-action slots are supplied. The loaded ad must write its
            // title into titleView, and a click on callToActionView must be reported.
            val view = CloudXNativeAdView(activity).apply { titleView = TextView(activity); callToActionView = TextView(activity) }
            CXNativeAdLoader(unit).apply { nativeAdListener = events }.loadAd(view)
            await { events.has("loaded") || events.has("failed") }
            assertEquals(unit, "loaded:${network(unit)}", events.list.first())
            assertEquals(unit, "Stand-in native ad", view.titleView!!.text.toString())
            view.callToActionView!!.performClick()
            await { events.has("clicked") }
        }
    }

    @Test
    fun privacyChangesReachEveryNetwork() {
        // HyBid must finish initializing first, because its user data manager is read with !!
        // below.
        await { HyBid.isInitialized() }
        // One consent call (0) and one do-not-sell call (1) through JniBridge must fan out to
        // every network. Moloco's settings are awaited as the sign that propagation happened, and
        // the other networks' APIs are read straight after.
        JniBridge.setHasUserConsentState(0)
        JniBridge.setDoNotSellState(1)
        await { MolocoPrivacy.privacySettings?.isDoNotSell == true }
        assertEquals(false, MolocoPrivacy.privacySettings!!.isUserConsent)
        assertEquals(false, InMobiSdk.getGDPRConsent().getBoolean("gdpr_consent_available"))
        assertEquals(true, InMobiSdk.getDoNotSell())
        assertEquals(listOf("LDU"), AdSettings.dataProcessingOptions.toList())
        assertEquals(false, MBridgeSDKFactory.getMBridgeSDK().consent)
        assertEquals(false, MetaData.committed["gdpr.consent"])
        assertEquals(false, VunglePrivacySettings.ccpaOptIn)
        assertEquals("0", HyBid.getUserDataManager()!!.getIABGDPRConsentString())
        assertEquals("1NYN", HyBid.getUserDataManager()!!.getIABUSPrivacyString())
        assertFalse(com.ixnedor.sdk.adsbase.IxnedorSDK.getExtras(activity).getBoolean("consent_pas", true))
    }

    @Test
    fun aNetworkWithoutAnAdapterIsLeftOutAndItsBidFailsTheLoad() {
        // Mutates settings in place. It adds a meta interstitial unit whose only bid names meta,
        // and a digitalturbine bidder entry.
        val amended = settings.apply {
            getJSONArray("adUnits").put(JSONObject("""{"id": "meta-inter", "type": "interstitial", "bids": [{"adNetwork": "meta", "revenue": 1, "adm": "x"}]}"""))
            getJSONObject("bidders").put("digitalturbine", JSONObject("""{"initData": {}}"""))
        }
        // The server and SDK from setUp are replaced by ones built from the amended file.
        server.stop()
        startSdk(File.createTempFile("settings", ".json").apply { writeText(amended.toString()); deleteOnExit() })
        val factories = CXSdk.instance.sdkContext!!.adapterFactories
        // There are still eight initializers: the extra bidder adds none. Neither DigitalTurbine
        // nor a Meta interstitial factory is registered.
        assertEquals(8, factories.initializers.size)
        assertFalse(AdNetwork.DigitalTurbine in factories.initializers)
        assertFalse(AdNetwork.Meta in factories.interstitials)

        val events = Events()
        // With no adapter for the winning meta bid, the load must end in a failed entry.
        CXInterstitialAd("meta-inter").apply { listener = events }.load()
        await { events.has("loaded") || events.has("failed") }
        assertTrue(events.list.toString(), events.has("failed"))
    }

    /** Records what an adapter reports to the SDK. */
    private class AdapterEvents : CloudXRewardedAdapterListener, CloudXAdViewAdapterListener {
        val list = mutableListOf<String>()
        /**
         * Both load overloads record the same loaded entry. Impressions are not recorded, so the
         * lists compared below hold only load, display, click, hide, reward and error entries.
         */
        override fun onAdLoaded(extraInfo: Bundle?) { list += "loaded" }
        override fun onAdLoaded(view: View, extraInfo: Bundle?) { list += "loaded" }
        override fun onAdDisplayed(extraInfo: Bundle?) { list += "displayed" }
        override fun onAdImpression(extraInfo: Bundle?) {}
        override fun onAdClicked(extraInfo: Bundle?) { list += "clicked" }
        override fun onAdHidden(extraInfo: Bundle?) { list += "hidden" }
        override fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle?) { list += "rewarded" }
        override fun onAdError(error: CloudXError, extraInfo: Bundle?) { list += "error:${error.code}" }
    }

    /** An adapter made by its network's factory for [unit], with the unit's bid from settings.json and [adm]. */
    private fun adapter(unit: String, adm: String, events: AdapterEvents): Any {
        val bid = settings.getJSONArray("adUnits").let { u -> (0 until u.length()).map { u.getJSONObject(it) } }
            .first { it.getString("id") == unit }.getJSONArray("bids").getJSONObject(0)
        // The network comes from the bid's adNetwork name, matched case-insensitively against
        // AdNetwork's toString.
        val network = AdNetwork.entries.first { it.toString().equals(bid.getString("adNetwork"), true) }
        val factories = CXSdk.instance.sdkContext!!.adapterFactories
        val context = RuntimeEnvironment.getApplication()
        // getJSONObject throws if the bid has no adapterExtras, so every unit passed here needs
        // them in settings.json.
        val extras = bid.getJSONObject("adapterExtras")
        // The factory map is chosen from the unit's type in networkUnits. Any other type, a unit
        // missing from the map included, falls to the banner factory with the standard size.
        // Rewarded adapters get a reward of 5 coins.
        return when (networkUnits[unit]) {
            "interstitial" -> factories.interstitials.getValue(network)
                .create(AdapterParamsFactory.createInterstitialParams(context, unit, adm, extras, emptyMap(), events, unit))
            "rewarded" -> factories.rewardedAds.getValue(network).create(
                AdapterParamsFactory.createRewardedParams(context, unit, adm, extras, emptyMap(), CloudXReward("coins", 5), events, unit)
            )
            else -> factories.banners.getValue(network).create(
                AdapterParamsFactory.createAdViewParams(context, unit, adm, extras, emptyMap(), CloudXAdViewSize.standard, events, unit)
            )
        }
    }

    /**
     * Dispatches on the adapter's interface. Anything that is neither interstitial nor rewarded is
     * cast to CloudXAdViewAdapter, so a native adapter here would throw ClassCastException.
     */
    private fun Any.load() = when (this) {
        is CloudXInterstitialAdapter -> load(AdapterParamsFactory.createLoadParams())
        is CloudXRewardedAdapter -> load(AdapterParamsFactory.createLoadParams())
        else -> (this as CloudXAdViewAdapter).load(AdapterParamsFactory.createLoadParams())
    }

    @Test
    fun anEmptyMarkupFailsEveryNetworksLoad() {
        // Native units are skipped because adapter() has no native branch.
        for (unit in networkUnits.filterValues { it != "native" }.keys) {
            val events = AdapterEvents()
            adapter(unit, "", events).load()
            await { events.list.isNotEmpty() }
            // Each unit must report exactly one event, an error: ADAPTER_INVALID_SERVER_EXTRAS for
            // mintegral units and ADAPTER_NO_FILL for all the others.
            assertEquals(unit, listOf("error:" + if (unit.startsWith("mintegral")) "ADAPTER_INVALID_SERVER_EXTRAS" else "ADAPTER_NO_FILL"), events.list)
        }
    }

    @Test
    fun aShownAdIsNoLongerReadyAndTwoAdsOnOneUnitKeepTheirOwnEvents() {
        for (unit in listOf("unityads-inter", "unityads-rew", "mintegral-inter", "mintegral-rew")) {
            val first = AdapterEvents()
            val second = AdapterEvents()
            // Two adapters for one unit, with different markup and separate recorders, both load
            // before either is shown.
            val ads = listOf(adapter(unit, "markup-1", first), adapter(unit, "markup-2", second))
            ads.forEach { it.load() }
            await { first.list == listOf("loaded") && second.list == listOf("loaded") }
            // show and ready try the interstitial interface first and fall back to the rewarded
            // one.
            val show = { ad: Any -> (ad as? CloudXInterstitialAdapter)?.show(CloudXAdapterShowParams(activity)) ?: (ad as CloudXRewardedAdapter).show(CloudXAdapterShowParams(activity)) }
            val ready = { ad: Any -> (ad as? CloudXInterstitialAdapter)?.isAdReady() ?: (ad as CloudXRewardedAdapter).isAdReady() }
            show(ads[0])
            await { first.list.contains("hidden") }
            // After the first ad hides, it is no longer ready while the second still is, and the
            // second recorder holds only its load.
            assertFalse(unit, ready(ads[0]))
            assertTrue(unit, ready(ads[1]))
            assertEquals(unit, listOf("loaded"), second.list)
            // Showing the used ad a second time must end with ADAPTER_AD_NOT_READY as its last
            // event.
            show(ads[0])
            await { first.list.last().startsWith("error") }
            assertEquals(unit, "error:ADAPTER_AD_NOT_READY", first.list.last())
        }
    }

    @Test
    fun molocoCreateErrorsMapByCause() {
        assertEquals(CloudXErrorCode.ADAPTER_NOT_INITIALIZED, MolocoAdError.AdCreateError.SDK_INIT_FAILED.toCloudXError().code)
        assertEquals(CloudXErrorCode.ADAPTER_INTERNAL_ERROR, MolocoAdError.AdCreateError.UNABLE_TO_CREATE_AD.toCloudXError().code)
    }
}
