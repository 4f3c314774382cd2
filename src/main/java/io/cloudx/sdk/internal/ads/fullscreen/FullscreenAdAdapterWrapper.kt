/*
 * Declares what a fullscreen ad wrapper exposes: a shared event stream, a readiness flag and a
 * show call.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity

import io.cloudx.sdk.internal.ads.CXAdapterWrapper

import kotlinx.coroutines.flow.SharedFlow

internal interface FullscreenAdAdapterWrapper<Event> : CXAdapterWrapper {

  val event: SharedFlow<Event>

  val isAdReady: Boolean

  fun show(activity: Activity, placement: String?, customData: String?)
}
