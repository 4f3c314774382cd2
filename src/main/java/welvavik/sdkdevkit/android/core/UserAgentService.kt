/*
 * Resolves the user agent source once, on first use, preferring a custom string over the WebView
 * default.
 */
package welvavik.sdkdevkit.android.core

internal var customUserAgentService: CustomUserAgentService? = null

private val instance by lazy {
    customUserAgentService ?: WebBrowserUserAgentService(context = ApplicationContext())
}

fun UserAgentService(): UserAgentService = instance

/**
 * Must run before the first UserAgentService() call, because after that the cached choice stays
 * fixed.
 */
fun setCustomUserAgent(userAgent: String) {
    customUserAgentService = CustomUserAgentService(userAgent = userAgent)
}
