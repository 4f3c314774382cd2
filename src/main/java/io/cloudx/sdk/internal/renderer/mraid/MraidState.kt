/*
 * MRAID lifecycle states, each with the string sent to onStateChange.
 */
package io.cloudx.sdk.internal.renderer.mraid

/**
 * MRAID state model.
 */
internal enum class MraidState(val value: String) {
    LOADING("loading"),
    DEFAULT("default"),
    HIDDEN("hidden"),
}
