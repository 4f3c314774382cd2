/*
 * An Android service that passes its lifecycle callbacks on to a.a and times each one with
 * StartTimeStats. Each of onBind, onCreate, onStartCommand and onDestroy first logs, then checks
 * DexBridge.isSDKEnabled. When the check fails it runs only base behaviour, and all but onDestroy
 * also call stopSelf. When it passes it brackets a matching safedk_ method with startMeasure and
 * stopMeasure. The public constructor starts its measurement before the superclass constructor
 * runs and stops it after.
 */
package com.mintegral.msdk.shell;

import android.content.Intent;
import android.os.IBinder;

import com.mintegral.msdk.base.utils.h;
import com.mintegral.msdk.mtgdownload.c;
import com.mintegral.msdk.pluginFramework.PluginService;
import com.mintegral.msdk.pluginFramework.a;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class MTGService extends PluginService {
    /**
     * The argument is not used; its only purpose is to force beginConstructorMeasure to run before
     * super().
     */
    private MTGService(StartTimeStats startTimeStats) {
        super();
    }

    @Override
    public final a a() {
        try {
            // Any Exception thrown while building these nested objects is passed to h.c with the
            // tags "Download" and "Find Provider Error", and null is returned.
            return new a(new a.a(new c()));
        } catch (Exception e) {
            h.c("Download", "Find Provider Error", e);
            return null;
        }
    }

    public MTGService() {
        // Java allows no statements before this(...), so the helper runs as the argument
        // expression, which starts timing before the PluginService constructor runs.
        this(beginConstructorMeasure());
        StartTimeStats.getInstance().stopMeasure("Lcom/mintegral/msdk/shell/MTGService;-><init>()V");
    }

    // SafeDK bookkeeping that has to run before the superclass constructor.
    private static StartTimeStats beginConstructorMeasure() {
        Logger.d("Mintegral|SafeDK: Execution> Lcom/mintegral/msdk/shell/MTGService;-><init>()V");
        StartTimeStats instance = StartTimeStats.getInstance();
        Logger.d("Mintegral|SafeDK: Execution> Lcom/mintegral/msdk/shell/MTGService;-><init>()V");
        // Unlike startMeasure, this takes a single string made of the SDK package and the
        // signature joined by '|'.
        DexBridge.startMeasureIfSDKEnabled("com.mintegral.msdk|Lcom/mintegral/msdk/shell/MTGService;-><init>()V");
        return instance;
    }

    public IBinder safedk_MTGService_onBind_570220577d96a28f6f6b3123ccbb54fd(Intent intent) {
        // The binder is whatever a.a.a() returns; the intent is not used.
        return a.a.a();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d("Mintegral|SafeDK: Execution> Lcom/mintegral/msdk/shell/MTGService;->onBind(Landroid/content/Intent;)Landroid/os/IBinder;");
        if (!DexBridge.isSDKEnabled("com.mintegral.msdk")) {
            // Disabled: the service stops itself and returns the generateEmptyObject placeholder
            // rather than a real binder.
            stopSelf();
            return (IBinder) DexBridge.generateEmptyObject("Landroid/os/IBinder;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.mintegral.msdk", "Lcom/mintegral/msdk/shell/MTGService;->onBind(Landroid/content/Intent;)Landroid/os/IBinder;");
        IBinder binder = safedk_MTGService_onBind_570220577d96a28f6f6b3123ccbb54fd(intent);
        instance.stopMeasure("Lcom/mintegral/msdk/shell/MTGService;->onBind(Landroid/content/Intent;)Landroid/os/IBinder;");
        return binder;
    }

    public void safedk_MTGService_onCreate_dca3d5f9e3e56878fc0e4fb64b4f1245() {
        // super.onCreate() runs before a.a.b().
        super.onCreate();
        a.a.b();
    }

    @Override
    public void onCreate() {
        Logger.d("Mintegral|SafeDK: Execution> Lcom/mintegral/msdk/shell/MTGService;->onCreate()V");
        if (!DexBridge.isSDKEnabled("com.mintegral.msdk")) {
            // Disabled: the base onCreate still runs, then the service asks to be stopped.
            super.onCreate();
            stopSelf();
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.mintegral.msdk", "Lcom/mintegral/msdk/shell/MTGService;->onCreate()V");
        safedk_MTGService_onCreate_dca3d5f9e3e56878fc0e4fb64b4f1245();
        instance.stopMeasure("Lcom/mintegral/msdk/shell/MTGService;->onCreate()V");
    }

    public int safedk_MTGService_onStartCommand_dbe22e94bc12de196a4946ebfceb637e(Intent intent, int flags, int startId) {
        // The start mode is whatever a.a.a(intent) returns; flags and startId are not passed on.
        return a.a.a(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("Mintegral|SafeDK: Execution> Lcom/mintegral/msdk/shell/MTGService;->onStartCommand(Landroid/content/Intent;II)I");
        if (!DexBridge.isSDKEnabled("com.mintegral.msdk")) {
            // The value from super is discarded.
            super.onStartCommand(intent, flags, startId);
            stopSelf();
            // Disabled: the service is stopped and START_STICKY_COMPATIBILITY is returned no
            // matter what the base class returned.
            return START_STICKY_COMPATIBILITY;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.mintegral.msdk", "Lcom/mintegral/msdk/shell/MTGService;->onStartCommand(Landroid/content/Intent;II)I");
        int startMode = safedk_MTGService_onStartCommand_dbe22e94bc12de196a4946ebfceb637e(intent, flags, startId);
        instance.stopMeasure("Lcom/mintegral/msdk/shell/MTGService;->onStartCommand(Landroid/content/Intent;II)I");
        return startMode;
    }

    public void safedk_MTGService_onDestroy_ae19b3ec6b6a540cd5235971226ec777() {
        a.a.c();
    }

    @Override
    public void onDestroy() {
        Logger.d("Mintegral|SafeDK: Execution> Lcom/mintegral/msdk/shell/MTGService;->onDestroy()V");
        if (!DexBridge.isSDKEnabled("com.mintegral.msdk")) {
            // Disabled: only super.onDestroy() runs, with no stopSelf call.
            super.onDestroy();
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.mintegral.msdk", "Lcom/mintegral/msdk/shell/MTGService;->onDestroy()V");
        safedk_MTGService_onDestroy_ae19b3ec6b6a540cd5235971226ec777();
        instance.stopMeasure("Lcom/mintegral/msdk/shell/MTGService;->onDestroy()V");
    }
}
