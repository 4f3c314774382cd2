/*
 * Banner adapter wrapper that publishes its lifecycle as a shared flow of events.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.CXAdapterWrapper

import kotlinx.coroutines.flow.SharedFlow

internal interface BannerAdapterWrapper : CXAdapterWrapper {

    val event: SharedFlow<BannerAdapterWrapperEvent>
}
