/*
 * Sets up Moat tracking for ads shown in a WebView and starts Moat analytics for the app.
 * createTracker builds a factory, creates a web ad tracker for the given WebView and attaches a
 * listener that only logs tracking events. StartMoatAnalytics builds options with ad-ID collection
 * and location services switched off, then starts analytics with the Activity's Application. Each
 * Moat call and field write goes through a static wrapper that logs it, times it with
 * StartTimeStats and returns early, yielding null for results, when the com.moat.analytics SDK is
 * disabled. In that case the null factory, tracker and options are passed on to later wrappers,
 * each of which checks the same flag before using them.
 */
package com.bravotra.sdk.moat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.moat.analytics.mobile.mat.MoatAnalytics;
import com.moat.analytics.mobile.mat.MoatFactory;
import com.moat.analytics.mobile.mat.MoatOptions;
import com.moat.analytics.mobile.mat.TrackerListener;
import com.moat.analytics.mobile.mat.WebAdTracker;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class MoatManager {
    /**
     * Returns null when Moat is disabled, so callers must check the tracker before using it;
     * otherwise it returns a tracker for webView that already has the logging listener attached.
     */
    public static WebAdTracker createTracker(WebView webView) {
        // A new MoatFactory is created on every call and is not kept after the tracker is built.
        WebAdTracker tracker = safedk_MoatFactory_createWebAdTracker_8643a458606967833e2ab7d3ab9438e8(safedk_MoatFactory_create_e9d83704f507170a284a5eec0898c9e2(), webView);
        // The callbacks ignore their String argument and log a fixed message under the MoatTracker
        // tag, so the log shows which event happened but no details.
        safedk_WebAdTracker_setListener_cc1de914302c89b95623ba543ae28019(tracker, new TrackerListener() {
            @Override
            public void onTrackingStarted(String s) {
                Log.d("MoatTracker", "onTrackingStarted");
            }

            @Override
            public void onTrackingFailedToStart(String s) {
                Log.d("MoatTracker", "onTrackingFailedToStart");
            }

            @Override
            public void onTrackingStopped(String s) {
                Log.d("MoatTracker", "onTrackingStopped");
            }
        });
        return tracker;
    }
    /**
     * Acts only when context is an Activity, because the Application passed to start is taken from
     * it; any other Context, such as an Application or a Service, is ignored without logging.
     */
    public static void StartMoatAnalytics(Context context){
        if (context instanceof Activity) {
            // The options are built and both flags are set before start is called, so the object
            // handed to Moat already has ad-ID collection and location services turned off.
            MoatOptions options = safedk_MoatOptions_init_b9b7b1c50e23cdb57e73d7cb3bcf6b81();
            // When Moat is disabled, options is null. This setter and the next return before
            // dereferencing it.
            safedk_putField_Z_disableAdIdCollection_27ee05d06b6596c60d9db612e710f451(options, true);
            safedk_putField_Z_disableLocationServices_1a33527bba3cafe375c4dffb1e01e72c(options, true);

            // start receives the same options object configured above, together with the
            // Activity's Application rather than the Activity itself.
            safedk_MoatAnalytics_start_12750a4a427d53e67232b6386772dd08(safedk_MoatAnalytics_getInstance_ae1af67743e59351c2703aa61cd5ebd1(),
                    options, ((Activity) context).getApplication());
            // This is logged even when the SDK is disabled and start returned early, so the
            // message alone does not confirm that Moat started.
            Log.d("startMoat", "Starting MoatAnalytics");
        }
    }

    // SafeDK wrappers: each Moat access is measured and skipped (null result) when the SDK is disabled.
    public static MoatAnalytics safedk_MoatAnalytics_getInstance_ae1af67743e59351c2703aa61cd5ebd1() {
        // Each wrapper here tags its measurement with the com.moat.analytics package and passes
        // the same descriptor to startMeasure and stopMeasure; stopMeasure is reached only when
        // the wrapped call returns normally.
        Logger.d("MoatAnalytics|SafeDK: Call> Lcom/moat/analytics/mobile/mat/MoatAnalytics;->getInstance()Lcom/moat/analytics/mobile/mat/MoatAnalytics;");
        if (!DexBridge.isSDKEnabled("com.moat.analytics")) {
            return null;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.moat.analytics",
                "Lcom/moat/analytics/mobile/mat/MoatAnalytics;->getInstance()Lcom/moat/analytics/mobile/mat/MoatAnalytics;");
        MoatAnalytics analytics = MoatAnalytics.getInstance();
        stats.stopMeasure("Lcom/moat/analytics/mobile/mat/MoatAnalytics;->getInstance()Lcom/moat/analytics/mobile/mat/MoatAnalytics;");
        return analytics;
    }

    public static void safedk_MoatAnalytics_start_12750a4a427d53e67232b6386772dd08(MoatAnalytics analytics, MoatOptions options,
            Application application) {
        Logger.d("MoatAnalytics|SafeDK: Call> Lcom/moat/analytics/mobile/mat/MoatAnalytics;->start(Lcom/moat/analytics/mobile/mat/MoatOptions;Landroid/app/Application;)V");
        if (!DexBridge.isSDKEnabled("com.moat.analytics")) {
            return;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.moat.analytics",
                "Lcom/moat/analytics/mobile/mat/MoatAnalytics;->start(Lcom/moat/analytics/mobile/mat/MoatOptions;Landroid/app/Application;)V");
        analytics.start(options, application);
        stats.stopMeasure("Lcom/moat/analytics/mobile/mat/MoatAnalytics;->start(Lcom/moat/analytics/mobile/mat/MoatOptions;Landroid/app/Application;)V");
    }

    public static WebAdTracker safedk_MoatFactory_createWebAdTracker_8643a458606967833e2ab7d3ab9438e8(MoatFactory factory,
            WebView view) {
        Logger.d("MoatAnalytics|SafeDK: Call> Lcom/moat/analytics/mobile/mat/MoatFactory;->createWebAdTracker(Landroid/webkit/WebView;)Lcom/moat/analytics/mobile/mat/WebAdTracker;");
        if (!DexBridge.isSDKEnabled("com.moat.analytics")) {
            // This null makes setListener skip its call as well, and createTracker then returns
            // null.
            return null;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.moat.analytics",
                "Lcom/moat/analytics/mobile/mat/MoatFactory;->createWebAdTracker(Landroid/webkit/WebView;)Lcom/moat/analytics/mobile/mat/WebAdTracker;");
        // factory is the one created by safedk_MoatFactory_create earlier in the same
        // createTracker call.
        WebAdTracker tracker = factory.createWebAdTracker(view);
        stats.stopMeasure("Lcom/moat/analytics/mobile/mat/MoatFactory;->createWebAdTracker(Landroid/webkit/WebView;)Lcom/moat/analytics/mobile/mat/WebAdTracker;");
        return tracker;
    }

    public static MoatFactory safedk_MoatFactory_create_e9d83704f507170a284a5eec0898c9e2() {
        Logger.d("MoatAnalytics|SafeDK: Call> Lcom/moat/analytics/mobile/mat/MoatFactory;->create()Lcom/moat/analytics/mobile/mat/MoatFactory;");
        if (!DexBridge.isSDKEnabled("com.moat.analytics")) {
            return null;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.moat.analytics",
                "Lcom/moat/analytics/mobile/mat/MoatFactory;->create()Lcom/moat/analytics/mobile/mat/MoatFactory;");
        MoatFactory factory = MoatFactory.create();
        stats.stopMeasure("Lcom/moat/analytics/mobile/mat/MoatFactory;->create()Lcom/moat/analytics/mobile/mat/MoatFactory;");
        return factory;
    }

    public static MoatOptions safedk_MoatOptions_init_b9b7b1c50e23cdb57e73d7cb3bcf6b81() {
        Logger.d("MoatAnalytics|SafeDK: Call> Lcom/moat/analytics/mobile/mat/MoatOptions;-><init>()V");
        if (!DexBridge.isSDKEnabled("com.moat.analytics")) {
            return null;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.moat.analytics", "Lcom/moat/analytics/mobile/mat/MoatOptions;-><init>()V");
        // Each call builds a fresh options object, so separate StartMoatAnalytics calls share no
        // settings.
        MoatOptions options = new MoatOptions();
        stats.stopMeasure("Lcom/moat/analytics/mobile/mat/MoatOptions;-><init>()V");
        return options;
    }

    public static void safedk_WebAdTracker_setListener_cc1de914302c89b95623ba543ae28019(WebAdTracker tracker,
            TrackerListener trackerListener) {
        Logger.d("MoatAnalytics|SafeDK: Call> Lcom/moat/analytics/mobile/mat/WebAdTracker;->setListener(Lcom/moat/analytics/mobile/mat/TrackerListener;)V");
        if (!DexBridge.isSDKEnabled("com.moat.analytics")) {
            return;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.moat.analytics",
                "Lcom/moat/analytics/mobile/mat/WebAdTracker;->setListener(Lcom/moat/analytics/mobile/mat/TrackerListener;)V");
        tracker.setListener(trackerListener);
        stats.stopMeasure("Lcom/moat/analytics/mobile/mat/WebAdTracker;->setListener(Lcom/moat/analytics/mobile/mat/TrackerListener;)V");
    }

    public static void safedk_putField_Z_disableAdIdCollection_27ee05d06b6596c60d9db612e710f451(MoatOptions options,
            boolean value) {
        Logger.d("MoatAnalytics|SafeDK: Field> Lcom/moat/analytics/mobile/mat/MoatOptions;->disableAdIdCollection:Z");
        if (!DexBridge.isSDKEnabled("com.moat.analytics")) {
            return;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.moat.analytics",
                "Lcom/moat/analytics/mobile/mat/MoatOptions;->disableAdIdCollection:Z");
        // Writes the public field directly; StartMoatAnalytics passes true, which turns ad-ID
        // collection off.
        options.disableAdIdCollection = value;
        stats.stopMeasure("Lcom/moat/analytics/mobile/mat/MoatOptions;->disableAdIdCollection:Z");
    }

    public static void safedk_putField_Z_disableLocationServices_1a33527bba3cafe375c4dffb1e01e72c(MoatOptions options,
            boolean value) {
        Logger.d("MoatAnalytics|SafeDK: Field> Lcom/moat/analytics/mobile/mat/MoatOptions;->disableLocationServices:Z");
        if (!DexBridge.isSDKEnabled("com.moat.analytics")) {
            return;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.moat.analytics",
                "Lcom/moat/analytics/mobile/mat/MoatOptions;->disableLocationServices:Z");
        // Follows the same pattern as the ad-ID flag; here the true from StartMoatAnalytics turns
        // location services off.
        options.disableLocationServices = value;
        stats.stopMeasure("Lcom/moat/analytics/mobile/mat/MoatOptions;->disableLocationServices:Z");
    }
}
