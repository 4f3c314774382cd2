package io.cloudx.sdk.jni_bridge

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger

enum class AdViewPosition {
    TopLeft, TopCenter, TopRight,
    CenterLeft, Centered, CenterRight,
    BottomLeft, BottomCenter, BottomRight;

    companion object {
        private val logger = CXLogger.forComponent("AdViewPosition")

        /**
         * Maps a string value to the corresponding AdViewPosition enum.
         * Handles case-insensitive matching and falls back to BottomCenter as default.
         */
        fun fromString(value: String): AdViewPosition {
            // Matching ignores case, so "topleft" gives TopLeft. Any other string, including an
            // empty one, logs a warning and yields BottomCenter instead of throwing.
            return entries.find { it.name.equals(value, ignoreCase = true) }
                ?: run {
                    logger.w("Invalid AdViewPosition: $value. Falling back to BottomCenter. Valid values: ${entries.joinToString { it.name }}")
                    BottomCenter
                }
        }
    }
}
