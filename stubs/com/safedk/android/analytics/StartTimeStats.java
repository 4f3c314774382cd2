// Stand-in for SafeDK's runtime (com.safedk.android.analytics.StartTimeStats): times the calls it wraps,
// adds each duration to its SDK's total, and logs the slow ones.
package com.safedk.android.analytics;

import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class StartTimeStats {
    private static final StartTimeStats instance = new StartTimeStats();
    private final Map<String, String> sdkOf = new HashMap<>();
    private final Map<String, Long> startOf = new HashMap<>();
    private final Map<String, Long> totals = new HashMap<>();

    public static StartTimeStats getInstance() {
        return instance;
    }

    public synchronized void startMeasure(String sdkPackage, String label) {
        sdkOf.put(label, sdkPackage);
        startOf.put(label, System.nanoTime());
    }

    /** Ends the measurement of label (started under the same label); an unknown label is ignored. */
    public synchronized void stopMeasure(String label) {
        Long start = startOf.remove(label);
        if (start == null) return;
        String sdk = sdkOf.remove(label);
        long micros = (System.nanoTime() - start) / 1000;
        totals.merge(sdk, micros, Long::sum);
        if (micros >= 50_000) Logger.d("StartTimeStats", "slow call: " + sdk + " " + micros / 1000 + "ms (total " + totals.get(sdk) / 1000 + "ms) " + label);
    }
}
