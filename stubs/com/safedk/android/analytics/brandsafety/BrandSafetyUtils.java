// Stand-in for SafeDK's runtime (com.safedk.android.analytics.brandsafety.BrandSafetyUtils): reports an
// SDK's outgoing intent as an ad click, noting whether a touch came first.
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;
import android.os.SystemClock;

import com.safedk.android.utils.Logger;

public class BrandSafetyUtils {
    public static void detectAdClick(Intent intent, String sdkPackage) {
        long last = DetectTouchUtils.lastTouchMillis;
        boolean touched = last >= 0 && SystemClock.uptimeMillis() - last < 2000;
        Logger.d("BrandSafety", "ad click by " + sdkPackage + " to " + intent.getData() + (touched ? " after a touch" : " without a touch"));
    }
}
