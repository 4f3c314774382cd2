// Stand-in for SafeDK's runtime (com.safedk.android.internal.DexBridge): the per-SDK gate and the empty
// values handed back when an SDK is turned off. An SDK is on unless the system property
// "safedk.disabled" lists its package (comma separated).
package com.safedk.android.internal;

import android.os.Binder;
import android.os.IBinder;

import com.safedk.android.analytics.StartTimeStats;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DexBridge {
    public static boolean isSDKEnabled(String sdkPackage) {
        return !listed("safedk.disabled", sdkPackage);
    }

    /** True when the comma-separated list in system property key names sdkPackage. */
    public static boolean listed(String key, String sdkPackage) {
        return ("," + System.getProperty(key, "") + ",").contains("," + sdkPackage + ",");
    }

    /** "pkg|label": starts measuring label when pkg is on; tells whether it is on. */
    public static boolean startMeasureIfSDKEnabled(String sdkAndLabel) {
        int bar = sdkAndLabel.indexOf('|');
        String sdk = sdkAndLabel.substring(0, bar);
        if (!isSDKEnabled(sdk)) return false;
        StartTimeStats.getInstance().startMeasure(sdk, sdkAndLabel.substring(bar + 1));
        return true;
    }

    /** The empty value of the type a JVM descriptor names ("[B", "Ljava/lang/String;", "I", ...). */
    public static Object generateEmptyObject(String descriptor) {
        switch (descriptor) {
            case "Z": return false;
            case "B": return (byte) 0;
            case "C": return (char) 0;
            case "S": return (short) 0;
            case "I": return 0;
            case "J": return 0L;
            case "F": return 0f;
            case "D": return 0d;
        }
        try {
            String name = descriptor.startsWith("[") ? descriptor.replace('/', '.')
                    : descriptor.substring(1, descriptor.length() - 1).replace('/', '.');
            Class<?> type = Class.forName(name, false, DexBridge.class.getClassLoader());
            if (type.isArray()) return Array.newInstance(type.getComponentType(), 0);
            if (type == Map.class) return new HashMap<>();
            if (type == List.class || type == Collection.class) return new ArrayList<>();
            if (type == Set.class) return new HashSet<>();
            if (type == IBinder.class) return new Binder();
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
