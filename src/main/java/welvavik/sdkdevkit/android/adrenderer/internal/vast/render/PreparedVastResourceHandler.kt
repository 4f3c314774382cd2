/*
 * Pairs a prepared VAST resource with an optional cleanup object that destroy forwards to.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.vast.render

import welvavik.sdkdevkit.android.adrenderer.Destroyable

internal class PreparedVastResourceHandler(
    val resource: PreparedVastResource,
    private val destroyable: Destroyable? = null
) : Destroyable {

    override fun destroy() {
        // With no destroyable given, the default null makes destroy do nothing.
        destroyable?.destroy()
    }
}
