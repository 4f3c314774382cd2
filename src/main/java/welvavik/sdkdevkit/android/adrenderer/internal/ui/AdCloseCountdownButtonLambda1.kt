/*
 * Supplies a fixed composable that draws AdCloseCountdownButton with 16, true and two empty
 * callbacks.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.ui

import androidx.compose.runtime.Composable

internal val AdCloseCountdownButtonLambda1: @Composable () -> Unit = {
  AdCloseCountdownButton(16, AdCloseCountdownButtonLambda1_1, AdCloseCountdownButtonLambda1_2, true)
}

/**
 * This object and the next do nothing when invoked.
 */
internal object AdCloseCountdownButtonLambda1_1 : Function0<Unit> {
  override fun invoke() {
  }
}

internal object AdCloseCountdownButtonLambda1_2 : Function0<Unit> {
  override fun invoke() {
  }
}
