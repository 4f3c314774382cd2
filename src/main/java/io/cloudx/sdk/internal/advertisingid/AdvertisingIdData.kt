/*
 * Holds one resolved advertising ID together with its limit-ad-tracking flag, as returned by the
 * provider.
 */
package io.cloudx.sdk.internal.advertisingid

data class AdvertisingIdData(
    val advertisingId: String,
    val isLimitAdTrackingEnabled: Boolean
)
