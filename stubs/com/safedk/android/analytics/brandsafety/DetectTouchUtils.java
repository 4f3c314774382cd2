// Stand-in for SafeDK's runtime (com.safedk.android.analytics.brandsafety.DetectTouchUtils): notes the
// last touch on an ad's activity or web view, so a following click can be told from one with no touch.
package com.safedk.android.analytics.brandsafety;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

public class DetectTouchUtils {
    static volatile long lastTouchMillis = -1;

    public static void activityOnTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) lastTouchMillis = SystemClock.uptimeMillis();
    }

    public static void webViewOnTouch(WebView view, MotionEvent event) {
        activityOnTouch(event);
    }
}
