/*
 * Maps creative-type strings, ignoring case, to HTML or VAST; STATIC and MRAID count as HTML, and
 * anything else gives null.
 */
package io.cloudx.sdk.internal.renderer

internal enum class CreativeType {
    HTML,
    VAST;

    companion object {
        fun from(value: String): CreativeType? = when (value.uppercase()) {
            "HTML", "STATIC", "MRAID" -> HTML
            "VAST" -> VAST
            else -> null
        }
    }
}
