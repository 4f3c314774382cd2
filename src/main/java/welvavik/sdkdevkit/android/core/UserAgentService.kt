package welvavik.sdkdevkit.android.core

internal var customUserAgent: CustomUserAgentService? = null

private val instance by lazy {
    customUserAgent ?: WebBrowserUserAgentService(context = ApplicationContext())
}

fun UserAgentService(): UserAgentService = instance

/**
 * Applies only if called before the first UserAgentService() call, which caches the chosen
 * service.
 */
fun setCustomUserAgent(userAgent: String) {
    customUserAgent = CustomUserAgentService(userAgent = userAgent)
}
