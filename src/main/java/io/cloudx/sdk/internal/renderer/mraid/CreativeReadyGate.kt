package io.cloudx.sdk.internal.renderer.mraid

/**
 * Lets markReady fire once per load, after the renderer is prepared and the default position was
 * sent, in either order.
 */
internal class CreativeReadyGate {
    private var rendererPrepared = false
    private var creativeReadySent = false

    fun canFire(hasSentDefaultPosition: Boolean): Boolean =
        rendererPrepared && hasSentDefaultPosition && !creativeReadySent

    fun markRendererPrepared() {
        rendererPrepared = true
    }

    fun markCreativeReadySent() {
        creativeReadySent = true
    }

    fun reset() {
        rendererPrepared = false
        creativeReadySent = false
    }
}
