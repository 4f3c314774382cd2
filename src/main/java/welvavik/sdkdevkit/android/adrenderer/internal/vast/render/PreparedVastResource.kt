/*
 * Represents a prepared VAST resource as either an HTML web view id or an image URL with its size.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.vast.render

internal sealed class PreparedVastResource {

    data class Html(
        val webViewId: Int
    ) : PreparedVastResource()

    data class Image(
        val imageUrl: String,
        val w: Int,
        val h: Int,
    ) : PreparedVastResource()
}
