package io.presage;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.safedk.android.utils.Logger;

/**
 * Client of the EULA web view: links leave the view for the browser, and the page is paused while
 * the view is not shown.
 */
public class EulaWebViewClient extends WebViewClient {
    private final EulaWebView view;

    public EulaWebViewClient(EulaWebView view) {
        this.view = view;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        view.openExternalUrl(url);
        return true;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        Logger.d("Ogury", "EULA page loaded: " + url);
    }

    public void onVisibilityChanged(int visibility) {
        if (visibility == WebView.VISIBLE) {
            view.onResume();
        } else {
            view.onPause();
        }
    }
}
