/*
 * One revenue event in a platform-neutral shape: timestamp and platform are required, and every
 * other field is nullable because platform payloads may omit them.
 */
package io.cloudx.sdk.internal.ilrd.model

import io.cloudx.sdk.internal.AdType

data class IlrdProviderEvent(
    val timestamp: Long,
    val platform: String,
    val revenue: Double?,
    val precision: String?,
    val countryCode: String?,
    val networkName: String?,
    val adUnitId: String?,
    val thirdPartyAdPlacementId: String?,
    val rawAdFormat: String?,
    val adFormat: AdType?,
    val creativeId: String?,
    val networkPlacement: String?,
    val userSegment: String?,
    val id: String?,
)
