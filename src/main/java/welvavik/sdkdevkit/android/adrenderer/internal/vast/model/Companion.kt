/*
 * Immutable holder for one companion entry: optional size, alt text and click data, plus its
 * tracking list and resources.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.vast.model

class Companion(
    val id: String?,
    val widthPx: Int?,
    val heightPx: Int?,
    val altText: String?,
    val apiFramework: String?,
    val clicks: CompanionClicks?,
    val adParameters: AdParameters?,
    val creativeViewTrackingList: List<Tracking>,
    val resources: List<VastResource>,
)
