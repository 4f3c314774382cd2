package io.cloudx.sdk.internal.privacy

/**
 * Each entry selects one GPP section; decodeGpp(null) checks only the two US ones.
 */
internal enum class GppTarget {
    EU_TCF,      // GPP sid=2
    US_CA,       // GPP sid=8
    US_NATIONAL, // GPP sid=7
}
