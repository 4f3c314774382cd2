/*
 * Runs the multidex Application start-up, then initializes Fabric through two wrappers: one reads
 * the static Caller.Android value, the other calls FabricInitializer.initializeFabric. Each
 * wrapper logs a debug line, then asks DexBridge whether "io.fabric.sdk.android" is enabled. If it
 * is not, the wrapper returns a DexBridge.generateEmptyObject placeholder and never touches
 * Fabric. If it is, the real access sits between StartTimeStats startMeasure and stopMeasure.
 */
package io.voodoo.fabricmultidex;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import io.fabric.unity.android.FabricInitializer;

public class FabricMultiDexApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        // The Caller argument is fetched through its wrapper before initializeFabric runs, and the
        // returned version string is ignored.
        safedk_FabricInitializer_initializeFabric_b14cd3b89d984a1d877a5495b5d3cc8e(this, safedk_getSField_FabricInitializer$Caller_Android_28cb422878b9dad1b8860ed93e29687f());
    }

    public static String safedk_FabricInitializer_initializeFabric_b14cd3b89d984a1d877a5495b5d3cc8e(Context context, FabricInitializer.Caller caller) {
        Logger.d("Fabric|SafeDK: Call> Lio/fabric/unity/android/FabricInitializer;->initializeFabric(Landroid/content/Context;Lio/fabric/unity/android/FabricInitializer$Caller;)Ljava/lang/String;");
        // When disabled, the caller gets a placeholder String built from the type descriptor
        // rather than a real version.
        if(!DexBridge.isSDKEnabled("io.fabric.sdk.android")){
            return (String) DexBridge.generateEmptyObject("Ljava/lang/String;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("io.fabric.sdk.android", "Lio/fabric/unity/android/FabricInitializer;->initializeFabric(Landroid/content/Context;Lio/fabric/unity/android/FabricInitializer$Caller;)Ljava/lang/String;");
        // If initializeFabric throws, stopMeasure below is skipped and the exception propagates
        // out of onCreate.
        String version = FabricInitializer.initializeFabric(context, caller);
        instance.stopMeasure("Lio/fabric/unity/android/FabricInitializer;->initializeFabric(Landroid/content/Context;Lio/fabric/unity/android/FabricInitializer$Caller;)Ljava/lang/String;");
        return version;
    }
    public static FabricInitializer.Caller safedk_getSField_FabricInitializer$Caller_Android_28cb422878b9dad1b8860ed93e29687f() {
        Logger.d("Fabric|SafeDK: SField> Lio/fabric/unity/android/FabricInitializer$Caller;->Android:Lio/fabric/unity/android/FabricInitializer$Caller;");
        if(!DexBridge.isSDKEnabled("io.fabric.sdk.android")){
            return (FabricInitializer.Caller) DexBridge.generateEmptyObject("Lio/fabric/unity/android/FabricInitializer$Caller;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("io.fabric.sdk.android", "Lio/fabric/unity/android/FabricInitializer$Caller;->Android:Lio/fabric/unity/android/FabricInitializer$Caller;");
        // The field read is the only timed step, keyed by the same descriptor string passed to
        // stopMeasure.
        FabricInitializer.Caller caller = FabricInitializer.Caller.Android;
        instance.stopMeasure("Lio/fabric/unity/android/FabricInitializer$Caller;->Android:Lio/fabric/unity/android/FabricInitializer$Caller;");
        return caller;
    }
}
