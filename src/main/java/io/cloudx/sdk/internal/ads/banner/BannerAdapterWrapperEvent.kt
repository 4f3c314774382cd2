/*
 * Events a banner adapter wrapper can emit: load, error with a CloudXError, show, hide, click,
 * impression, and expand or collapse.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXError

internal sealed class BannerAdapterWrapperEvent {
    object Load : BannerAdapterWrapperEvent()
    data class Error(val error: CloudXError) : BannerAdapterWrapperEvent()
    object Show : BannerAdapterWrapperEvent()
    object Hide : BannerAdapterWrapperEvent()
    object Click : BannerAdapterWrapperEvent()
    object Impression : BannerAdapterWrapperEvent()

    /**
     * Expanded and Collapsed form a pair, separate from the load-to-impression lifecycle events
     * above.
     */
    object Expanded : BannerAdapterWrapperEvent()
    object Collapsed : BannerAdapterWrapperEvent()
}
