/*
 * Gates the network calls made by the "com.bridano" package behind NetworkBridge.isNetworkEnabled,
 * logging each entry through Logger.d. Stream and response-code calls record a start time before
 * the underlying call and report it with the URL to NetworkBridge.monitorRequest. Streams are
 * routed through CreativeInfoManager.a and callers get its result. Two shared maps on
 * NetworkBridge are touched: b links an HttpURLConnection to its f stream, filled when the input
 * stream is fetched and emptied on disconnect; a is keyed by Volley request URL. Blocked calls
 * throw IOException("Network access denied."), return null or false, or do nothing.
 */
package com.safedk.android.internal.partials;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;
import android.webkit.WebView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.f;
import com.safedk.android.utils.Logger;
import com.safedk.android.utils.g;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class VoodooAdsNetworkBridge {

    private final static String LOG_PREFIX = "VoodooAdsNetwork";

    //===================================================================================
    // ConnectivityManager
    //===================================================================================

    public static NetworkInfo connectivityManagerGetActiveNetworkInfo(ConnectivityManager self) {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/VoodooAdsNetworkBridge;->connectivityManagerGetActiveNetworkInfo(Landroid/net/ConnectivityManager;)Landroid/net/NetworkInfo;");
        if (NetworkBridge.isNetworkEnabled("com.bridano")) {
            return self.getActiveNetworkInfo();
        } else {
            // Null when blocked, which matches the real method's result when no network is active,
            // so callers treat the device as offline.
            return null;
        }
    }

    //===================================================================================
    // NetworkInfo
    //===================================================================================

    public static boolean networkInfoIsConnectedOrConnecting(NetworkInfo self) {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/VoodooAdsNetworkBridge;->networkInfoIsConnectedOrConnecting(Landroid/net/NetworkInfo;)Z");
        if (NetworkBridge.isNetworkEnabled("com.bridano")) {
            return self.isConnectedOrConnecting();
        } else {
            // A blocked check reports not connected rather than throwing.
            return false;
        }
    }

    //===================================================================================
    // URL
    //===================================================================================

    public static URLConnection urlOpenConnection(URL url) throws IOException {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/VoodooAdsNetworkBridge;->urlOpenConnection(Ljava/net/URL;)Ljava/net/URLConnection;");
        if (NetworkBridge.isNetworkEnabled("com.bridano")) {
            return url.openConnection();
        } else {
            // A blocked open throws before any connection object is created.
            throw new IOException("Network access denied.");
        }
    }

    //===================================================================================
    // URLConnection
    //===================================================================================

    public static InputStream urlConnectionGetInputStream(URLConnection self) throws IOException {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/VoodooAdsNetworkBridge;->urlConnectionGetInputStream(Ljava/net/URLConnection;)Ljava/io/InputStream;");
        if (NetworkBridge.isNetworkEnabled("com.bridano")) {
            // The start time is taken before the headers and body are fetched, so the duration
            // passed to monitorRequest includes connecting and waiting for the response.
            long start = System.currentTimeMillis();
            String urlString = self.getURL().toString();
            // getHeaderFields connects if needed, so the headers are captured before
            // getInputStream returns the body.
            Map<String, List<String>> originalHeaderFields = self.getHeaderFields();
            InputStream is = self.getInputStream();
            InputStream partialIs = CreativeInfoManager.a("com.bridano", urlString, is, originalHeaderFields);
            NetworkBridge.monitorRequest("com.bridano", start, urlString);

            // Only an HttpURLConnection whose wrapped stream is an f gets registered; for any
            // other connection, httpUrlConnectionDisconnect finds no entry in NetworkBridge.b.
            if (self instanceof HttpURLConnection && partialIs instanceof f) {
                Logger.d("SafeDKNetwork", "following HttpURLConnection:" + self + " and stream: " + partialIs);
                // The entry stays in the shared map until httpUrlConnectionDisconnect removes it
                // for the same connection.
                NetworkBridge.b.put((HttpURLConnection) self, (f) partialIs);
                ((f) partialIs).a((HttpURLConnection) self);
            }
            // The caller reads from partialIs, not from the raw stream is.
            return partialIs;
        } else {
            throw new IOException("Network access denied.");
        }
    }

    public static OutputStream urlConnectionGetOutputStream(URLConnection self) throws IOException {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/VoodooAdsNetworkBridge;->urlConnectionGetOutputStream(Ljava/net/URLConnection;)Ljava/io/OutputStream;");
        if (NetworkBridge.isNetworkEnabled("com.bridano")) {
            long start = System.currentTimeMillis();
            boolean connected = (boolean) g.a(self, "connected");
            OutputStream os = self.getOutputStream();
            String urlString = self.getURL().toString();
            // The caller writes to the stream returned by CreativeInfoManager.a, not to os
            // directly.
            OutputStream partialOs = CreativeInfoManager.a("com.bridano", urlString, os );
            NetworkBridge.monitorRequest("com.bridano", start, urlString);
            return partialOs;
        } else {
            throw new IOException("Network access denied.");
        }
    }

    //===================================================================================
    // HttpURLConnection
    //===================================================================================

    public static int httpUrlConnectionGetResponseCode(HttpURLConnection self) throws IOException {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/VoodooAdsNetworkBridge;->httpUrlConnectionGetResponseCode(Ljava/net/HttpURLConnection;)I");
        if (NetworkBridge.isNetworkEnabled("com.bridano")) {
            long start = System.currentTimeMillis();

            // The response code is fetched before the URL is read and before monitoring, so an
            // IOException from the request propagates and nothing is reported.
            int respCode = self.getResponseCode();

            final String urlString = self.getURL().toString();

            NetworkBridge.monitorRequest("com.bridano", start, urlString);
            // Called only after a successful getResponseCode, with just the package and URL.
            CreativeInfoManager.a("com.bridano", urlString);

            return respCode;
        } else {
            throw new IOException("Network access denied.");
        }
    }

    public static void httpUrlConnectionDisconnect(HttpURLConnection self) {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/VoodooAdsNetworkBridge;->httpUrlConnectionDisconnect(Ljava/net/HttpURLConnection;)V");
        if (NetworkBridge.isNetworkEnabled("com.bridano")) {
            f partialIs = null;
            try {
                // remove returns the f registered in urlConnectionGetInputStream, or null if none
                // was registered; it is taken out of the map before a() is called on it.
                partialIs = NetworkBridge.b.remove(self);
                if (partialIs!=null){
                    partialIs.a();
                }
            } catch (Throwable ignored){}

            // When networking is disabled, the method does nothing at all, not even disconnect.
            self.disconnect();
        }
    }

    //===================================================================================
    // WebView
    //===================================================================================

    public static void webviewLoadUrl(WebView self, String url) {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/VoodooAdsNetworkBridge;->webviewLoadUrl(Landroid/webkit/WebView;Ljava/lang/String;)V");
        if (NetworkBridge.isNetworkEnabled("com.bridano")) {
            Logger.d("SafeDKNetwork", "webviewLoadUrl. url: " + url);
            // The load is logged through NetworkBridge before the URL is loaded.
            NetworkBridge.logWebviewLoadURLRequest(self, url);
            // When disabled, the URL is silently not loaded and no error is raised.
            self.loadUrl(url);
        }
    }

    //===================================================================================
    // WebViewClient
    //===================================================================================

    public static void webViewOnPageFinished(WebView self, String url) {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/VoodooAdsNetworkBridge;->webViewOnPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)V");
        // No enable check here, so every page-finished event is logged for this package.
        NetworkBridge.logWebviewPageFinished(self, url, "com.bridano");
    }

    //===================================================================================
    // RequestQueue (Volley)
    //===================================================================================
    public static <T> Request<T> volleyRequestQueueAdd(RequestQueue self, Request<T> request) {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/VoodooAdsNetworkBridge;->volleyRequestQueueAdd(Lcom/android/volley/RequestQueue;Lcom/android/volley/Request;)Lcom/android/volley/Request;");
        if (NetworkBridge.isNetworkEnabled("com.bridano")) {
            // Only the first registration of a URL is kept, so a repeated URL keeps its original
            // pair of 0L and package name.
            if (!NetworkBridge.a.containsKey(request.getUrl())) {
                NetworkBridge.a.put(request.getUrl(), new Pair<>(0l, "com.bridano"));
            }

            return self.add(request);
        } else {
            // When blocked, the request is returned as if it had been queued, but it is never
            // added, so it never runs.
            return request;
        }
    }
}
