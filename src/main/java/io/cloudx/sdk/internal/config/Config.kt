package io.cloudx.sdk.internal.config

/**
 * Returns true if arbiter is enabled for the given ad unit
 * and the arbiter endpoint URL is configured.
 */
internal fun Config.isArbiterEnabledFor(adUnit: Config.AdUnit): Boolean {
    // A null, empty or whitespace-only endpoint disables the arbiter even when the unit enables
    // it.
    return adUnit.arbiterEnabled && !this.arbiterEndpointUrl.isNullOrBlank()
}
