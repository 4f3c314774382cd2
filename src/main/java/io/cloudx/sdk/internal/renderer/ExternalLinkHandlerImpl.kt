/*
 * Opens a click URL outside the app, with the launcher chosen by scheme. Intent URIs are parsed
 * into Android intents, market links start a plain view activity, and every other scheme,
 * including a missing one, opens in Custom Tabs. Each path adds FLAG_ACTIVITY_NEW_TASK because the
 * stored context may not be an activity, and each returns a Result rather than throwing.
 */
package io.cloudx.sdk.internal.renderer

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.VisibleForTesting
import androidx.browser.customtabs.CustomTabsIntent
import java.net.URISyntaxException

/**
 * Implementation of [ExternalLinkHandler].
 */
internal class ExternalLinkHandlerImpl(private val context: Context) : ExternalLinkHandler {

    @VisibleForTesting
    internal fun launchModeForScheme(scheme: String?): ExternalLaunchMode {
        // The scheme is lowercased before matching, so "Market" selects Activity, and a null
        // scheme falls through to CustomTabs.
        return when (scheme?.lowercase()) {
            INTENT_SCHEME -> ExternalLaunchMode.IntentScheme
            MARKET_SCHEME -> ExternalLaunchMode.Activity
            else -> ExternalLaunchMode.CustomTabs
        }
    }

    private fun tryStartActivity(uri: Uri): Result<Unit> = runCatching {
        val intent = Intent(Intent.ACTION_VIEW, uri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun tryStartCustomTabs(uri: Uri): Result<Unit> = runCatching {
        val customTabsIntent = CustomTabsIntent.Builder()
            .setUrlBarHidingEnabled(true)
            .build()
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        customTabsIntent.launchUrl(context, uri)
    }

    private fun tryStartIntentUri(url: String): Result<Unit> {
        val intent = try {
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                // Prevent the intent from explicitly targeting a component
                component = null
                // The selector is cleared too, since a selector intent could name a target of its
                // own, so resolution rests on the action and data.
                selector = null
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        } catch (e: URISyntaxException) {
            return Result.failure(e)
        }

        // Only an ActivityNotFoundException with a browser_fallback_url extra is recovered, by
        // opening that URL in Custom Tabs. Other errors, or a missing extra, rethrow the original
        // error and end as a failed Result.
        return runCatching { context.startActivity(intent) }
            .recoverCatching { error ->
                if (error !is ActivityNotFoundException) throw error
                val fallbackUrl = intent.getStringExtra("browser_fallback_url") ?: throw error
                val customTabsIntent = CustomTabsIntent.Builder()
                    .setUrlBarHidingEnabled(true)
                    .build()
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                customTabsIntent.launchUrl(context, Uri.parse(fallbackUrl))
            }
    }

    override fun invoke(uri: String): Result<Unit> {
        // The intent path gets the raw string rather than the parsed Uri, because parseUri needs
        // the full intent: text.
        val parsedUri = Uri.parse(uri)
        return when (launchModeForScheme(parsedUri.scheme)) {
            ExternalLaunchMode.IntentScheme -> tryStartIntentUri(uri)
            ExternalLaunchMode.Activity -> tryStartActivity(parsedUri)
            ExternalLaunchMode.CustomTabs -> tryStartCustomTabs(parsedUri)
        }
    }

    private companion object {
        const val INTENT_SCHEME = "intent"
        const val MARKET_SCHEME = "market"
    }
}
