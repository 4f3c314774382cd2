/*
 * Owns SDK start-up as a process-wide singleton. initialize() claims the Initializing state, and
 * then runInit, on a coroutine scope, does the work: it fetches the remote config, builds the
 * trackers, telemetry and optional services, resolves and initializes the adapters, and packs
 * everything into an SdkContext. The result lands in a single StateFlow that moves to Initialized
 * or Failed; both listener notification and sdkContext read from it. Every init failure ends in
 * Failed, whether it is a failed config or adapter step or a thrown exception, and a later
 * initialize() can start again from Failed.
 */
package io.cloudx.sdk.internal

import android.content.Context
import android.os.Build
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.banner.BannerManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManagerFactory
import io.cloudx.sdk.internal.ads.nativead.NativeManagerFactory
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.arbiter.ArbiterApi
import io.cloudx.sdk.internal.arbiter.ArbiterRequestProvider
import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.bid.AdapterBidRequestExtrasCollector
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.config.ConfigApi
import io.cloudx.sdk.internal.config.createConfigRequest
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.ilrd.IlrdService
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.ilrd.IlrdTrackerApiImpl
import io.cloudx.sdk.internal.ilrd.provider.ApplovinIlrd
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.ilrd.provider.LevelPlayIlrd
import io.cloudx.sdk.internal.initialization.AdapterInitializerService
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.nefta.CXNeftaApi
import io.cloudx.sdk.internal.nefta.CXNeftaRequestProvider
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.nefta.CXNeftaStateRepository
import io.cloudx.sdk.internal.privacy.AdapterPrivacyForwarder
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.remotelog.RemoteLogHandler
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.telemetry.CrashTelemetryApi
import io.cloudx.sdk.internal.telemetry.CrashTelemetryTracker
import io.cloudx.sdk.internal.telemetry.EventTelemetryApi
import io.cloudx.sdk.internal.telemetry.EventTelemetryEndpoints
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryApi
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryApi
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.TelemetrySdkContext
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.tracker.bulk.EventTrackerBulkApi
import io.cloudx.sdk.internal.tracker.metrics.MetricsCollector
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.winloss.WinLossTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * This string is sent as the SDK version in the config request, the telemetry context, the SDK
 * block and the nefta and ILRD requests.
 */
internal const val SDK_VERSION = "4.1.1"
/**
 * Encodes major*1,000,000 + minor*1,000 + patch, so 4.1.1 gives 4_001_001.
 */
internal const val SDK_VERSION_CODE = 4_001_001

/**
 * The SDK root. initialize() fetches the config, resolves and initializes the adapters and wires
 * every service into an [SdkContext]; [initState] tells ad objects when that is done or has failed.
 */
internal class CXSdk {

    private val logger = CXLogger.forComponent("CXSdk")
    /**
     * Both the init job and the outcome waiters run in this scope.
     */
    private val scope = ThreadUtils.createIOScope("CXSdk")

    /**
     * Every state change goes through this flow: compareAndSet in initialize() and the single
     * assignment at the end of the init job.
     */
    private val _initState = MutableStateFlow<InitializationState>(InitializationState.Uninitialized)
    val initState: StateFlow<InitializationState> = _initState

    /**
     * Null in every state except Initialized.
     */
    val sdkContext: SdkContext? get() = (initState.value as? InitializationState.Initialized)?.sdkContext

    /**
     * Moves to Initializing before returning (unless already initializing or initialized) and tells
     * [listener] on the main thread once the outcome is known. A failed init may be retried.
     */
    fun initialize(context: Context, appKey: String, pluginVersion: String?, listener: CloudXInitializationListener?) {
        // Only the application context is kept, so services built during init hold no Activity.
        val appContext = context.applicationContext
        val current = _initState.value
        // Init starts only from Uninitialized or Failed. compareAndSet makes concurrent calls
        // race, so only one of them launches the init job and the others fall through to waiting.
        val start = (current is InitializationState.Uninitialized || current is InitializationState.Failed) &&
            _initState.compareAndSet(current, InitializationState.Initializing)
        if (start) {
            logger.i("Initializing SDK $SDK_VERSION (plugin ${pluginVersion ?: "-"})")
            scope.launch {
                // The outcome is written in one assignment, so waiters see Initializing switch
                // straight to Initialized or Failed.
                _initState.value = try {
                    runInit(appContext, appKey, pluginVersion)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown rather than turned into Failed, so coroutine
                    // cancellation still propagates.
                    throw e
                } catch (e: Throwable) {
                    // Any other throwable, Errors included, becomes Failed with INTERNAL_ERROR
                    // through toCloudXError.
                    logger.e("Initialization crashed", e)
                    InitializationState.Failed(e.toCloudXError())
                }
            }
        } else {
            // A call made while Initializing or already Initialized starts no second run, but its
            // listener still gets the outcome below.
            logger.d("initialize() while ${current::class.simpleName}; waiting for the outcome")
        }
        // Every call registers a waiter, whether or not it started init. If the state is already
        // final, first returns at once, so a call after success reports onInitialized straight
        // away.
        scope.launch {
            // first suspends until the state is final, skipping Uninitialized and Initializing.
            val outcome = _initState.first { it is InitializationState.Initialized || it is InitializationState.Failed }
            // The callback is posted to the main thread; with a null listener the waiter does
            // nothing.
            ThreadUtils.runOnMain {
                when (outcome) {
                    is InitializationState.Failed -> listener?.onInitializationFailed(outcome.error)
                    else -> listener?.onInitialized()
                }
            }
        }
    }

    /**
     * Builds everything in a fixed order. For expected failures it returns the final state instead
     * of throwing: only the config fetch and adapter resolution return Failed, and any exception
     * bubbles up to initialize().
     */
    private suspend fun runInit(context: Context, appKey: String, pluginVersion: String?): InitializationState {
        // A fresh session id is made per init attempt, so a retry gets a new session. The id is
        // shared by the config request, the telemetry context, the ILRD tracker and the
        // SdkContext.
        val sessionId = randomUUID()
        val request = createConfigRequest(context, sessionId, pluginVersion = pluginVersion, sdkVersion = SDK_VERSION, privacyService = PrivacyService(context))
        // A failed config ends init before any tracker, log handler or crash handler is set up.
        val config = when (val result = ConfigApi(context).fetchConfig(appKey, request)) {
            is CXResult.Failure -> return failed("Config request failed", result.error)
            is CXResult.Success -> result.value
        }
        logger.i("Config received: ${config.adUnits.size} ad units, bidders ${config.bidders.keys.joinToString { it.networkName }}")

        val payload = config.configPayload
        val telemetryContext = TelemetrySdkContext(
            sdkVersion = SDK_VERSION, sessionId = sessionId, appKey = appKey, bundle = context.packageName,
            osVersion = Build.VERSION.RELEASE.orEmpty(), deviceModel = Build.MODEL.orEmpty(),
        )
        // A single TrustedClock is shared by every telemetry tracker, so all of them stamp events
        // from the same clock.
        val trustedClock = TrustedClock()
        // The same resolver goes to the event tracker, the win-loss tracker and every manager
        // factory.
        val trackingFieldResolver = TrackingFieldResolver()
        // Without a bulk events URL, the event tracker gets a null API.
        val eventTracker = EventTracker(config.bulkEventsEndpointUrl?.let { EventTrackerBulkApi(context, it) }, trackingFieldResolver)
        val sessionMetricsTracker = SessionMetricsTracker()
        // Attaching to the MetricsCollector singleton lets code elsewhere report metrics into this
        // tracker.
        val metricsTracker = MetricsTracker(eventTracker).also { MetricsCollector.instance.attachTracker(it) }
        val eventTelemetryTracker = EventTelemetryTracker(
            telemetryContext, payload, EventTelemetryEndpoints.create(config), EventTelemetryApi(context, appKey),
            CXPendingEventStore.forTelemetry(context, "event_telemetry"), trustedClock,
        )
        val metricsTelemetryTracker = MetricsTelemetryTracker(
            context = telemetryContext, configPayload = payload, endpointUrl = config.metricsEndpointUrl,
            api = MetricsTelemetryApi(context, appKey), config = config.metrics, trustedClock = trustedClock,
        ).also { TelemetryMetricsCollector.instance.attachTracker(it) }
        // sendPendingCrash runs as soon as the tracker exists, before the new handler is
        // installed.
        val crashTelemetryTracker = CrashTelemetryTracker.create(
            context, telemetryContext, payload, config.crashEndpointUrl, CrashTelemetryApi(context, appKey), trustedClock,
        ).also { it.sendPendingCrash() }
        // Installed only after the config succeeds, so a crash during the config fetch never
        // reaches this handler.
        installCrashHandler(crashTelemetryTracker)
        // Remote logging needs both an endpoint URL and a remoteLog config. If either is null,
        // remoteLogHandler stays null and no handler is added to CXLogger.
        val remoteLogHandler = config.remoteLogEndpointUrl?.let { url ->
            config.remoteLog?.let { remoteLog ->
                val tracker = RemoteLogTelemetryTracker(
                    context = telemetryContext, configPayload = payload, endpointUrl = url,
                    api = RemoteLogTelemetryApi(context, appKey), config = config.remoteLogTelemetry, trustedClock = trustedClock,
                )
                RemoteLogHandler(remoteLog, tracker).also { CXLogger.addHandler(it) }
            }
        }
        // sendPendingEvents runs right after the tracker is created.
        val winLossTracker = WinLossTracker.create(
            context, appKey, config.winLossEndpointUrl, config.winLossPayload, trackingFieldResolver,
            CXPendingEventStore.forStrings(context, "winloss"),
        ).also { it.sendPendingEvents() }
        // These calls run before adapter resolution, so they happen even when that step fails.
        eventTelemetryTracker.trackInit()
        eventTelemetryTracker.retryPendingEvents()

        // Adapter resolution comes after the trackers because it needs the metrics trackers. If it
        // fails, the trackers, the crash handler and any remote log handler set up above stay in
        // place while the state becomes Failed.
        val factories = when (val result = AdapterInitializerService().resolveAndInitialize(
            context, config.bidders, metricsTracker, metricsTelemetryTracker, config.testMode,
        )) {
            is CXResult.Failure -> return failed("Adapter resolution failed", result.error)
            is CXResult.Success -> result.value
        }

        // A single provider instance is shared by the bid signals and the arbiter request
        // provider.
        val sdkBlockProvider = SDKBlockProvider(context, SDK_VERSION, pluginVersion)
        val bidSignalsProvider = BidSignalsProvider(
            sessionMetricsTracker = sessionMetricsTracker,
            sdkBlockProvider = sdkBlockProvider,
            adapterBidRequestExtrasCollector = AdapterBidRequestExtrasCollector(
                context, factories.adapterBidRequestExtrasProviders,
                metricsTracker = metricsTracker, metricsTelemetryTracker = metricsTelemetryTracker,
            ),
            configPayloadToken = payload,
            country = config.country,
            deviceInfoProvider = DeviceInfoProvider.instance(context),
            advertisingIdProvider = AdvertisingIdProvider.instance(context),
        )
        // Nefta, arbiter and ILRD are optional: each is built only when the config has its
        // endpoint URL, and is otherwise null in the SdkContext.
        val neftaService = config.neftaEndpointUrl?.let {
            CXNeftaService(CXNeftaStateRepository(context.getSharedPreferences("cloudx_nefta", Context.MODE_PRIVATE)), CXNeftaRequestProvider(context, config.country, SDK_VERSION), CXNeftaApi(context, it))
        }
        val arbiterService = config.arbiterEndpointUrl?.let {
            ArbiterService(appKey, ArbiterApi(context, it, config.arbiterTimeoutMillis), ArbiterRequestProvider(sdkBlockProvider, payload))
        }
        val ilrdTracker = config.ilrdEndpointUrl?.let {
            IlrdTracker(
                accountId = appKey, sessionId = sessionId, sdkVersion = SDK_VERSION,
                ilrdService = IlrdService(mapOf(
                    IlrdProvider.Platform.AppLovin to ApplovinIlrd(context, appKey),
                    IlrdProvider.Platform.LevelPlay to LevelPlayIlrd(),
                )),
                trackerApi = IlrdTrackerApiImpl(appKey, it, CloudXHttpClient.gzipInstance(context)),
                auctionResults = AdLoader.auctionResults,
            )
        }
        // The forwarder starts listening and pushes the current privacy state to the adapters
        // once, immediately.
        val privacyForwarder = AdapterPrivacyForwarder(context, tracker = metricsTelemetryTracker).also { it.startListening(); it.pushToAdapters() }

        // All manager factories get the same tracker and provider instances. Only the interstitial
        // and rewarded factories get the nefta service, and the banner factory gets no context.
        val sdkContext = SdkContext(
            appKey = appKey, sessionId = sessionId, config = config, adapterFactories = factories,
            eventTracker = eventTracker, eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker, crashTelemetryTracker = crashTelemetryTracker,
            winLossTracker = winLossTracker, bidSignalsProvider = bidSignalsProvider, arbiterService = arbiterService,
            neftaService = neftaService, ilrdTracker = ilrdTracker, remoteLogHandler = remoteLogHandler,
            privacyForwarder = privacyForwarder,
            interstitialManagerFactory = InterstitialManagerFactory(
                context, appKey, config, factories, sessionMetricsTracker, metricsTracker, eventTracker, winLossTracker,
                eventTelemetryTracker, metricsTelemetryTracker, trackingFieldResolver, bidSignalsProvider, neftaService,
            ),
            rewardedManagerFactory = RewardedManagerFactory(
                context, appKey, config, factories, sessionMetricsTracker, metricsTracker, eventTracker, winLossTracker,
                eventTelemetryTracker, metricsTelemetryTracker, trackingFieldResolver, bidSignalsProvider, neftaService,
            ),
            nativeManagerFactory = NativeManagerFactory(
                context, appKey, config, factories, sessionMetricsTracker, metricsTracker, eventTracker, winLossTracker,
                eventTelemetryTracker, metricsTelemetryTracker, trackingFieldResolver, bidSignalsProvider,
            ),
            bannerManagerFactory = BannerManagerFactory(
                appKey, config, factories, sessionMetricsTracker, metricsTracker, eventTracker, winLossTracker,
                eventTelemetryTracker, metricsTelemetryTracker, trackingFieldResolver, bidSignalsProvider,
            ),
        )
        logger.i("SDK initialized")
        // The state is returned, not assigned; initialize() writes it into the state flow.
        return InitializationState.Initialized(sdkContext)
    }

    private fun failed(what: String, error: CloudXError): InitializationState {
        // The log line joins the step name and the formatted error and attaches the cause, for
        // example "Config request failed: NETWORK_TIMEOUT (201)".
        logger.e("$what: ${error.formattedMessage}", error.cause)
        return InitializationState.Failed(error)
    }

    /** Keeps an uncaught crash for the next launch, then hands it to the previous handler. */
    private fun installCrashHandler(tracker: CrashTelemetryTracker) {
        // The previous handler is captured so that every crash still reaches it after being
        // cached.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // runCatching around cacheCrash keeps a failure while caching from breaking the hand-off
        // to the previous handler.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { tracker.cacheCrash(throwable.toString(), throwable.stackTraceToString()) }
            previous?.uncaughtException(thread, throwable)
        }
    }

    companion object {
        /**
         * Volatile together with the second null check inside synchronized gives a single instance
         * even when first accesses race.
         */
        @Volatile
        private var created: CXSdk? = null

        val instance: CXSdk
            get() = created ?: synchronized(this) { created ?: CXSdk().also { created = it } }

        /**
         * Returns null if instance has never been read, and does not create one.
         */
        fun getInstanceOrNull(): CXSdk? = created
    }
}
