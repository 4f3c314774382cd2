/*
 * Loads ad markup into web views under a fixed https base URL and wraps bare fragments in a
 * full-page HTML shell.
 */
package io.cloudx.sdk.internal.renderer

import android.webkit.WebView

internal const val DEFAULT_BASE_URL = "https://appassets.androidplatform.net"
private const val HTML_DOCUMENT_PREFIX_MAX_LENGTH = 16

internal fun WebView.loadDataWithDefaultBaseUrl(data: String) {
    loadDataWithBaseURL(DEFAULT_BASE_URL, data, "text/html", "utf-8", null)
}

/**
 * Wraps non-document markup in a minimal HTML shell.
 * Handles the most common "header" cases.
 */
internal fun wrapMarkupAsHtmlDocument(markup: String): String {
    // Only the first 16 characters of the trimmed, lowercased markup are checked. So "<!DOCTYPE
    // html>" is returned as given, while a long leading comment before <html> still gets wrapped.
    val documentPrefix = markup.trim().take(HTML_DOCUMENT_PREFIX_MAX_LENGTH).lowercase()
    return if (documentPrefix.contains("<!doctype") || documentPrefix.contains("<html")) {
        markup
    } else {
        //language=html
        """
        <!doctype html>
        <html>
        <head>
            <meta name="viewport" content="width=device-width">
            <style>html,body{margin:0;padding:0;width:100%;height:100%;background:transparent;overflow:hidden !important;}body{display:flex;align-items:center;justify-content:center;}</style>
        </head>
        <body>$markup</body>
        </html>
    """.trimIndent()
    }
}
