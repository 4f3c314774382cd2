package io.cloudx.sdk.internal.ads.fullscreen

import kotlinx.coroutines.Job

/**
 * A null Job counts as not running, as does a completed or cancelled one.
 */
internal val Job?.isRunning: Boolean
  get() = (this?.isActive == true)
