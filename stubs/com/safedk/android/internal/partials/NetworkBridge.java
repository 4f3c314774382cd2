// Stand-in for SafeDK's runtime (com.safedk.android.internal.partials.NetworkBridge): the per-SDK network
// gate (on unless the system property "safedk.network.disabled" lists the package) and the request log.
package com.safedk.android.internal.partials;

import android.util.Pair;
import android.webkit.WebView;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.internal.f;
import com.safedk.android.utils.Logger;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetworkBridge {
    /** Volley requests by URL: (start millis, SDK package). */
    public static final Map<String, Pair<Long, String>> a = new ConcurrentHashMap<>();
    /** Connections whose input is monitored. */
    public static final Map<HttpURLConnection, f> b = new ConcurrentHashMap<>();

    public static boolean isNetworkEnabled(String sdkPackage) {
        return !DexBridge.listed("safedk.network.disabled", sdkPackage);
    }

    public static void monitorRequest(String sdkPackage, long startMillis, String url) {
        Logger.d("SafeDKNetwork", sdkPackage + " " + url + " took " + (System.currentTimeMillis() - startMillis) + "ms");
    }

    public static void logWebviewLoadURLRequest(WebView view, String url) {
        Logger.d("SafeDKNetwork", "web view loads " + url);
    }

    public static void logWebviewPageFinished(WebView view, String url, String sdkPackage) {
        Logger.d("SafeDKNetwork", sdkPackage + " web view finished " + url);
    }
}
