package io.cloudx.sdk.internal.renderer

/**
 * Tells whether the user has touched the rendered ad.
 */
internal interface RendererTouchTracker {
    fun wasTouched(): Boolean
}
