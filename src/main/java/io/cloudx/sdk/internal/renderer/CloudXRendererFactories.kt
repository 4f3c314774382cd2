/*
 * Holds the renderer's shared logger and the adapter that turns MRAID manager events into banner
 * listener calls.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.mraid.MraidManagerListener

internal val logger: CloudXLogger = CXLogger.forComponent("CloudXRenderer")

internal fun createBannerMraidManagerListener(listener: CloudXAdViewAdapterListener): MraidManagerListener =
    object : MraidManagerListener {
        override fun onMraidReady(): Unit = Unit
        // Any MRAID URL open counts as a click, and the URL itself is not passed on to the
        // listener.
        override fun onMraidOpenUrl(url: String): Unit = listener.onAdClicked()
        override fun onMraidClose(): Unit = Unit
        // Content errors are only logged as warnings, with image assets named as optional, so the
        // ad is never failed from here.
        override fun onMraidContentError(mediaType: String, src: String, error: String) {
            when (mediaType) {
                "image", "image-source" -> logger.w("Banner MRAID optional asset failed to load ($mediaType): $src ($error)")
                else -> logger.w("Banner MRAID reported content load failure without failing the ad ($mediaType): $src ($error)")
            }
        }
    }
