package io.cloudx.sdk.internal.renderer

/**
 * Enum describing which Android mechanism to use for launching external URIs.
 */
internal enum class ExternalLaunchMode {
    // Launch with `Intent.parseUri` (used for the legacy `intent:` scheme)
    IntentScheme,

    // Launch with `Intent` (used for `market:` links)
    Activity,

    // Launch with `CustomTabsIntent` (used for all other schemes, such as `http` and `https`)
    CustomTabs
}
