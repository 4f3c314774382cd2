/*
 * A replay click handler written as a function object: invoke runs onReplay, then extraOnClick
 * when it is not null.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.vast.render.compose

internal class ReplayButtonClick(
    private val onReplay: () -> Unit,
    private val extraOnClick: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        onReplay()
        extraOnClick?.invoke()
    }
}
