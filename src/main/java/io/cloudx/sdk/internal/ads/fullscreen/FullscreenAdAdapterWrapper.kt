package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity

import io.cloudx.sdk.internal.ads.CXAdapterWrapper

import qj.e0_2

internal interface FullscreenAdAdapterWrapper<Event> : CXAdapterWrapper {

  val event: e0_2<Event>

  /**
   * Lets callers check readiness before calling show.
   */
  val isAdReady: Boolean

  fun show(activity: Activity, placement: String?, customData: String?)
}
