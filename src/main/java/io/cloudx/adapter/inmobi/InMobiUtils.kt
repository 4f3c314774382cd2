/*
 * Holds InMobi helpers shared by the adapters: a mapping from InMobi request statuses to CloudX
 * errors, readers for InMobi values stored as server extras in a Bundle, and the builder of
 * partner extras set on each ad before loading. The Bundle readers return null when a key is
 * missing, and the placement ID reader also returns null when the string is not a whole number.
 */
package io.cloudx.adapter.inmobi

import android.os.Bundle
import com.inmobi.ads.InMobiAdRequestStatus
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

internal fun InMobiAdRequestStatus.convertToCloudXError(): CloudXError {
    // Groups InMobi statuses by what the caller can do. Load-state conflicts such as
    // REPETITIVE_LOAD become ADAPTER_INVALID_LOAD_STATE, and configuration issues become
    // ADAPTER_INVALID_CONFIGURATION. NO_ERROR, the listed internal faults and any status not named
    // here fall back to ADAPTER_INTERNAL_ERROR.
    val cloudXErrorCode: CloudXErrorCode = when (statusCode) {
        InMobiAdRequestStatus.StatusCode.NO_ERROR -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        InMobiAdRequestStatus.StatusCode.NETWORK_UNREACHABLE -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        InMobiAdRequestStatus.StatusCode.NO_FILL -> CloudXErrorCode.ADAPTER_NO_FILL
        InMobiAdRequestStatus.StatusCode.REQUEST_INVALID -> CloudXErrorCode.ADAPTER_BAD_REQUEST
        InMobiAdRequestStatus.StatusCode.REQUEST_TIMED_OUT -> CloudXErrorCode.ADAPTER_TIMEOUT
        InMobiAdRequestStatus.StatusCode.INTERNAL_ERROR,
        InMobiAdRequestStatus.StatusCode.GDPR_COMPLIANCE_ENFORCED,
        InMobiAdRequestStatus.StatusCode.GET_SIGNALS_CALLED_WHILE_LOADING,
        InMobiAdRequestStatus.StatusCode.CALLED_FROM_WRONG_THREAD,
        InMobiAdRequestStatus.StatusCode.LOW_MEMORY,
        InMobiAdRequestStatus.StatusCode.MISSING_REQUIRED_DEPENDENCIES,
        InMobiAdRequestStatus.StatusCode.INVALID_RESPONSE_IN_LOAD -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        InMobiAdRequestStatus.StatusCode.SERVER_ERROR -> CloudXErrorCode.ADAPTER_SERVER_ERROR
        InMobiAdRequestStatus.StatusCode.AD_ACTIVE,
        InMobiAdRequestStatus.StatusCode.EARLY_REFRESH_REQUEST,
        InMobiAdRequestStatus.StatusCode.REPETITIVE_LOAD,
        InMobiAdRequestStatus.StatusCode.LOAD_WITH_RESPONSE_CALLED_WHILE_LOADING,
        InMobiAdRequestStatus.StatusCode.REQUEST_PENDING -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        InMobiAdRequestStatus.StatusCode.AD_NO_LONGER_AVAILABLE -> CloudXErrorCode.ADAPTER_AD_EXPIRED
        InMobiAdRequestStatus.StatusCode.MONETIZATION_DISABLED,
        InMobiAdRequestStatus.StatusCode.CONFIGURATION_ERROR -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    // The message keeps the InMobi code and text, for example "[InMobi] code=NO_FILL, message=..."
    // alongside ADAPTER_NO_FILL.
    return cloudXErrorCode.toCloudXError("[InMobi] code=${statusCode}, message=${message}")
}


internal fun Bundle.getInMobiPlacementId(): Long? {
    // toLongOrNull yields null for non-numeric text, so callers must treat null as invalid, as
    // load does.
    return getString("placement_id")?.toLongOrNull()
}

internal fun Bundle.getInMobiAccountId(): String? {
    return getString("accountId")
}

internal fun Bundle.getInMobiPlacementIds(): List<String>? {
    return getStringArray("placementIds")?.toList()
}

internal fun Bundle.getInMobiPartnerName(): String? {
    return getString("tp")
}

// Builds InMobi extras: partner name ("tp", only when set) and partner version ("tp-ver")
internal fun getInMobiExtras(sdkVersion: String) : Map<String, String> {
    val extras = mutableMapOf<String, String>()
    // The partner name comes from Initializer rather than from the server extras, so it is
    // whatever value Initializer holds when the ad loads.
    val partnerName = Initializer.partnerName
    if (partnerName.isNullOrEmpty().not()) {
        extras["tp"] = partnerName.orEmpty()
    }
    extras["tp-ver"] = sdkVersion
    return extras
}
