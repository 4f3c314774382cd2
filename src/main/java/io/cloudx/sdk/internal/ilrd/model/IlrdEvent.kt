package io.cloudx.sdk.internal.ilrd.model

/**
 * ILRD event.
 *
 * @param cxAuctionId CloudX auction ID
 * @param cxAdUnitId CloudX ad unit ID
 */
internal data class IlrdEvent(
    val accountId: String,
    val sessionId: String,
    val os: String,
    val sdkVersion: String,
    val cxAuctionId: String?,
    val cxAdUnitId: String?,
    val providerEvent: IlrdProviderEvent
)
