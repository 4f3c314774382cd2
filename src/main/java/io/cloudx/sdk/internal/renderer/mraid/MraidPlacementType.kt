package io.cloudx.sdk.internal.renderer.mraid

/**
 * Placement kinds; INLINE rejects mraid.close(), INTERSTITIAL forwards it.
 */
internal enum class MraidPlacementType(val value: String) {
    INLINE("inline"),
    INTERSTITIAL("interstitial"),
}
