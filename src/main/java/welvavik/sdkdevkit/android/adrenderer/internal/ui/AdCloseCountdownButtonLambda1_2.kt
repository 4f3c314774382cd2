package welvavik.sdkdevkit.android.adrenderer.internal.ui

/**
 * No-op callback; invoking it has no effect.
 */
internal object AdCloseCountdownButtonLambda1_2 : Function0<Unit> {
  override fun invoke() {
  }
}
