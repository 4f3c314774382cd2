package io.cloudx.sdk.internal.renderer.mraid

import android.net.Uri

/**
 * A URL for logs: scheme and host only, with the full length, so no path or query leaks.
 * For example "https://ads.example.com/c?id=1" gives "https://ads.example.com (30 chars)".
 */
internal fun String.toMraidLogUrlSummary(): String {
    val uri = Uri.parse(this)
    val scheme = uri.scheme ?: return "($length chars)"
    val host = uri.host?.let { "//$it" }.orEmpty()
    return "$scheme:$host ($length chars)"
}
