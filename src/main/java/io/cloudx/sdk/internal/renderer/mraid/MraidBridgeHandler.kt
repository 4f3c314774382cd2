package io.cloudx.sdk.internal.renderer.mraid

/**
 * Receives the MRAID actions that the creative posts through [MraidBridge].
 */
internal interface MraidBridgeHandler {
    fun onOpen(url: String)
    fun onClose()
    fun onExpand()
    fun onResize()
    fun onContentError(mediaType: String, src: String, error: String)
}
