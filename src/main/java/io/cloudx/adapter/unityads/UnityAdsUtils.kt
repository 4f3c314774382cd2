/*
 * Reads Unity Ads identifiers from a server-extras Bundle and turns a UnityAdsError into the SDK's
 * CloudXError, so the adapter reports every failure through one error type.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle

import com.unity3d.ads.UnityAdsError

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * Both getters return null when the key is absent.
 */
internal fun Bundle.getUnityAdsGameId() = getString("game_id")

internal fun Bundle.getUnityAdsPlacementId() = getString("placement_id")

/**
 * Matches the numeric Unity code by exact value. Any code not listed, for example 99999, falls to
 * ADAPTER_INTERNAL_ERROR, the same bucket several listed codes use.
 */
internal fun UnityAdsError.toCloudXError(): CloudXError {
    val code = when (this.code) {
        2 -> CloudXErrorCode.ADAPTER_TIMEOUT

        52000 -> CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR

        52003,
        52004,
        52006,
        52103,
        52106,
        52202 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        52001,
        52002,
        52102,
        52104 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION

        52101 -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED

        52100 -> CloudXErrorCode.ADAPTER_NO_FILL
        52005, 52105 -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        52107 -> CloudXErrorCode.ADAPTER_DISPLAY_FAILED
        52201 -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE

        52200 -> CloudXErrorCode.ADAPTER_AD_EXPIRED

        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }

    // The raw Unity code and message stay in the text, so the original value survives even though
    // many codes share one CloudX code.
    return code.toCloudXError(
        "[Unity Ads] error ${this.code}: $message"
    )
}

internal const val UnityAdsSdkVersion = "4.17.0"
internal const val AdapterVersion = "$UnityAdsSdkVersion.0"

/** The CloudX SDK version, sent to Unity Ads as the mediation version. */
internal const val CloudXSdkVersion = "4.1.1"
