/*
 * Immutable record of one ad's metadata, impressions, error URLs and creatives; the list fields
 * are non-null but may be empty.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.vast.model

class InLine(
    val adSystem: AdSystem?,
    val adTitle: String?,
    val description: String?,
    val advertiser: String?,
    val pricing: Pricing?,
    val impressions: List<Impression>,
    val errorUrls: List<String>,
    val creatives: List<Creative>,
)
