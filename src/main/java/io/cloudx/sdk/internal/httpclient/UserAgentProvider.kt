package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.webkit.WebSettings

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Provides WebView user-agent with caching and fallback.
 *
 * ## Usage
 * ```kotlin
 * val provider = UserAgentProvider.instance(context)
 * val userAgent = provider.userAgent
 * ```
 *
 * @param context Application context for accessing WebSettings
 * @param deviceInfoProvider Device info provider for fallback strategy
 */
internal class UserAgentProvider(
    private val context: Context,
    private val deviceInfoProvider: DeviceInfoProvider
) {

    private val logger = CXLogger.forComponent("UserAgentProvider")

    /**
     * Gets the user-agent string.
     *
     * Uses WebSettings.getDefaultUserAgent() with fallback to simple
     * Mozilla/5.0 (Linux; Android X; Model) Chrome format.
     */
    val userAgent: String by lazy {
        // The lazy value is computed once. If the WebView lookup fails, the fallback is cached as
        // well, and the lookup is not tried again.
        try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            logger.w("Failed to get WebView user agent, using fallback", e)
            buildFallbackUserAgent()
        }
    }

    /**
     * Builds a simple, valid User-Agent as fallback.
     */
    private fun buildFallbackUserAgent(): String {
        val deviceInfo = deviceInfoProvider.deviceInfo
        // Blank device fields are replaced so the string keeps its expected shape.
        val osVersion = deviceInfo.osVersion.takeIf { it.isNotBlank() } ?: "10"
        val model = deviceInfo.model.takeIf { it.isNotBlank() } ?: "Android"
        // Tablets leave out the Mobile token. Its trailing space separates it from "Safari" in the
        // template.
        val mobileToken = if (deviceInfo.isTablet) "" else "Mobile "

        return "Mozilla/5.0 (Linux; Android $osVersion; $model) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/131.0.0.0 ${mobileToken}Safari/537.36"
    }

    companion object {
        /**
         * instance() goes through this holder. Its provider gets the DeviceInfoProvider instance
         * that the fallback user agent needs.
         */
        private val singleton = ContextSingleton { context ->
            UserAgentProvider(context, DeviceInfoProvider.instance(context))
        }

        /**
         * Gets or creates singleton instance.
         *
         * @param context Application context
         * @return UserAgentProvider instance
         */
        fun instance(context: Context): UserAgentProvider = singleton.get(context)
    }
}
