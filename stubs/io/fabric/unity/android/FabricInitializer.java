// Stand-in for Fabric's Unity initializer (io.fabric.unity.android.FabricInitializer): starts Fabric for
// the app and gives its version.
package io.fabric.unity.android;

import android.content.Context;
import android.util.Log;

public class FabricInitializer {
    public enum Caller { Android }

    private static final String VERSION = "1.2.5";

    public static String initializeFabric(Context context, Caller caller) {
        Log.i("Fabric", "Fabric " + VERSION + " initialized for " + context.getPackageName() + " by " + caller);
        return VERSION;
    }
}
