/*
 * Immutable description of one icon: optional placement, size and timing, click and view-tracking
 * data, and one required resource.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.vast.model

class Icon(
    val program: String?,
    val widthPx: Int?,
    val heightPx: Int?,
    val apiFramework: String?,
    val offset: Offset?,
    val durationMillis: Long?,
    val clicks: IconClicks?,
    val viewTrackingUrlList: List<String>,
    val resource: VastResource,
)
