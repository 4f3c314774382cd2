/*
 * Filters click URLs down to the http, https, market and intent schemes, returning the trimmed URL
 * or null.
 */
package io.cloudx.sdk.internal.renderer

internal object RendererClickUrlPolicy {
    private val allowedExternalSchemes = setOf(
        "http",
        "https",
        "market",
        "intent",
    )

    fun toExternalUrl(url: String): String? {
        val trimmed = url.trim()
        if (trimmed.isBlank()) return null

        val scheme = extractScheme(trimmed) ?: return null
        return if (scheme in allowedExternalSchemes) {
            trimmed
        } else {
            null
        }
    }

    /**
     * The scheme is the text before the first colon. It must start with a letter and hold only
     * letters, digits, '+', '-' or '.', so ":x" and "java script:x" give null, while "HTTPS:"
     * lowercases to https.
     */
    private fun extractScheme(input: String): String? {
        val colonIndex = input.indexOf(':')
        if (colonIndex <= 0) return null

        val rawScheme = input.substring(startIndex = 0, endIndex = colonIndex)
        if (!rawScheme.first().isLetter()) return null
        if (rawScheme.any { char -> !(char.isLetterOrDigit() || char == '+' || char == '-' || char == '.') }) {
            return null
        }
        return rawScheme.lowercase()
    }
}
