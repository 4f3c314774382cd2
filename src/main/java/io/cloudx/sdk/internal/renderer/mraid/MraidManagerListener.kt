package io.cloudx.sdk.internal.renderer.mraid

/**
 * Callbacks from MRAID to the hosting ad provider.
 */
interface MraidManagerListener {
    /**
     * This is called only after the external link handler has opened the URL successfully.
     */
    fun onMraidOpenUrl(url: String)

    /**
     * This is called once per load, after the state becomes DEFAULT.
     */
    fun onMraidReady()

    fun onMraidContentError(mediaType: String, src: String, error: String)

    fun onMraidClose()
}
