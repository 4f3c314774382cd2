/*
 * Translates ad error codes into CloudX errors and reads IDs from server-extras bundles; the
 * adapter uses these to report load and play failures and to find its placement.
 */
package io.cloudx.adapter.vungle

import android.os.Bundle

import com.vungle.ads.VungleError

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

// Maps a Vungle error code to the matching CloudX error code.
fun VungleError.convertToCloudXError(isAdPresentError: Boolean = false): CloudXError {
    // Codes that are not listed fall through to ADAPTER_INTERNAL_ERROR, the same result as the
    // explicit internal group, so every code yields an error.
    return when (code) {
        2, 201, 207, 222, 500, 30001 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        6 -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED

        101, 102, 103, 104, 105,
        111, 112, 113,
        200, 202, 203, 204, 205, 206, 208, 209,
        214, 215, 216,
        223 -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE

        // Only code 210 depends on the flag: from onAdFailedToPlay (flag true) it becomes
        // ADAPTER_AD_NOT_READY, and from a load failure it becomes ADAPTER_INVALID_LOAD_STATE.
        210 -> if (isAdPresentError) CloudXErrorCode.ADAPTER_AD_NOT_READY else CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        304, 307 -> CloudXErrorCode.ADAPTER_AD_EXPIRED

        115, 302, 305, 317, 318, 400 -> CloudXErrorCode.ADAPTER_DISPLAY_FAILED

        217 -> CloudXErrorCode.ADAPTER_TIMEOUT

        220, 221, 20001 -> CloudXErrorCode.ADAPTER_SERVER_ERROR

        212, 10001, 10002 -> CloudXErrorCode.ADAPTER_NO_FILL

        320, 2000, 2001 -> CloudXErrorCode.ADAPTER_WEBVIEW_ERROR

        2009 -> CloudXErrorCode.ADAPTER_MISSING_ACTIVITY

        600 -> CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS

        106, 109, 114, 116, 118, 119, 315, 316, 30002, 30003 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }.toCloudXError(
        message = "[Vungle] code=$code, message=${errorMessage}"
    )
}


fun Bundle.getVungleAppId() = getString("appID")

/**
 * Returns null when the key is absent, and load rejects that case before building an ad.
 */
fun Bundle.getVunglePlacementId() = getString("placement_id")
