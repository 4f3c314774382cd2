package io.cloudx.sdk.internal

import io.cloudx.sdk.internal.ads.banner.BannerManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManagerFactory
import io.cloudx.sdk.internal.ads.nativead.NativeManagerFactory
import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.privacy.AdapterPrivacyForwarder
import io.cloudx.sdk.internal.remotelog.RemoteLogHandler
import io.cloudx.sdk.internal.telemetry.CrashTelemetryTracker
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.winloss.WinLossTracker

/** Everything a successful initialization built; ad objects take what they need from here. */
internal class SdkContext(
    val appKey: String,
    val sessionId: String,
    val config: Config,
    val adapterFactories: AdapterFactories,
    val eventTracker: EventTracker,
    val eventTelemetryTracker: EventTelemetryTracker,
    val metricsTelemetryTracker: MetricsTelemetryTracker,
    val crashTelemetryTracker: CrashTelemetryTracker,
    val winLossTracker: WinLossTracker,
    val bidSignalsProvider: BidSignalsProvider,
    val arbiterService: ArbiterService?,
    val neftaService: CXNeftaService?,
    val ilrdTracker: IlrdTracker?,
    val remoteLogHandler: RemoteLogHandler?,
    val privacyForwarder: AdapterPrivacyForwarder,
    val interstitialManagerFactory: InterstitialManagerFactory,
    val rewardedManagerFactory: RewardedManagerFactory,
    val nativeManagerFactory: NativeManagerFactory,
    val bannerManagerFactory: BannerManagerFactory,
)
