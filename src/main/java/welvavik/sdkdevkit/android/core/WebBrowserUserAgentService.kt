/*
 * Supplies the device's default WebView user agent, computed once and cached, with a fixed string
 * used if the lookup throws.
 */
package welvavik.sdkdevkit.android.core

import android.content.Context
import android.webkit.WebSettings

class WebBrowserUserAgentService(val context: Context) : UserAgentService {

    override fun invoke(): String = ua

    private val ua by lazy {
        // Fallback used when the WebView default user agent cannot be obtained
        var result =
            "Mozilla/5.0 (Linux; Android 12; Pixel 6 Build/SD1A.210817.023; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/94.0.4606.71 Mobile Safari/537.36"

        // A thrown Exception leaves the fallback string as the cached result.
        try {
            result = WebSettings.getDefaultUserAgent(context)
        } catch (_: Exception) {
        }

        result
    }
}
