/*
 * Groups placement, size, advertising and debug settings into one data class, compared field by
 * field.
 */
package io.cloudx.sdk.internal.renderer.mraid

internal data class RenderKey(
    val placementType: MraidPlacementType,
    val supportsInlineVideo: Boolean,
    val widthDp: Int,
    val heightDp: Int,
    val advertisingId: String,
    val lat: Boolean,
    val rendererDebug: Boolean,
    val appId: String
)
