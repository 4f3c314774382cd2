/*
 * Immutable record pairing optional creative attributes with exactly one required child node.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.vast.model

class Creative(
    val id: String?,
    val sequence: Int?,
    val adId: String?,
    val apiFramework: String?,
    val child: CreativeChild,
)
