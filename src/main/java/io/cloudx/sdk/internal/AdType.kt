/*
 * Models the SDK's internal ad formats as a sealed hierarchy and maps them to the public
 * CloudXAdFormat and to adapter banner sizes. Because the hierarchy is sealed, both when
 * expressions cover every case without an else branch.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.adapter.CloudXAdViewSize

/** The SDK's ad formats; banners carry their size in pixels of dp. */
public sealed class AdType(public val name: String) {

    /**
     * This type is separate from CloudXAdViewSize; size() maps between the two with the same
     * numbers.
     */
    public data class Size(val w: Int, val h: Int)

    public sealed class Banner(name: String, public val size: Size) : AdType(name) {
        public data object Standard : Banner("BANNER", Size(320, 50))
        public data object MREC : Banner("MREC", Size(300, 250))
    }

    public data object Interstitial : AdType("INTERSTITIAL")
    public data object Rewarded : AdType("REWARDED")
    public data object Native : AdType("NATIVE")
}

internal fun AdType.toCloudXAdFormat(): CloudXAdFormat = when (this) {
    AdType.Banner.Standard -> CloudXAdFormat.BANNER
    AdType.Banner.MREC -> CloudXAdFormat.MREC
    AdType.Interstitial -> CloudXAdFormat.INTERSTITIAL
    AdType.Rewarded -> CloudXAdFormat.REWARDED
    AdType.Native -> CloudXAdFormat.NATIVE
}

/** The adapter-facing size of a banner format. */
internal fun AdType.Banner.size(): CloudXAdViewSize = when (this) {
    AdType.Banner.Standard -> CloudXAdViewSize.standard
    AdType.Banner.MREC -> CloudXAdViewSize.MREC
}
