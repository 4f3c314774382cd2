// Stand-in for SafeDK's runtime (com.safedk.android.internal.partials.OguryNetworkBridge): a web view's
// load for io.presage, behind its network gate.
package com.safedk.android.internal.partials;

import android.webkit.WebView;

import com.safedk.android.utils.Logger;

public class OguryNetworkBridge {
    public static void webviewLoadDataWithBaseURL(WebView view, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        Logger.d("OguryNetwork", "webviewLoadDataWithBaseURL " + baseUrl + " (" + data.length() + " chars)");
        if (NetworkBridge.isNetworkEnabled("io.presage")) {
            NetworkBridge.logWebviewLoadURLRequest(view, baseUrl);
            view.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }
}
