/*
 * Converts Moloco SDK failures into CloudX errors and reads the Moloco settings that the adapters
 * need from a server-extras Bundle. Each converter first picks a CloudXErrorCode. It then builds
 * the CloudXError with a "[Moloco]" message that carries the source type, the numeric code and the
 * description.
 */
package io.cloudx.adapter.moloco

import android.os.Bundle

import com.moloco.sdk.publisher.MediationInfo
import com.moloco.sdk.publisher.MolocoAdError

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * isAdPresentError only affects AD_SHOW_ERROR_NOT_LOADED; every other error type maps the same way
 * whether it is true or false.
 */
internal fun MolocoAdError.toCloudXError(
    isAdPresentError: Boolean = false
): CloudXError {
    val code = when (errorType) {
        MolocoAdError.ErrorType.SDK_INIT_ERROR,
        MolocoAdError.ErrorType.AD_LOAD_FAILED_SDK_NOT_INIT ->
            CloudXErrorCode.ADAPTER_NOT_INITIALIZED

        MolocoAdError.ErrorType.SDK_PERSISTENT_HTTP_REQUEST_FAILED_TO_INIT ->
            CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE

        MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION ->
            CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION

        MolocoAdError.ErrorType.AD_LOAD_FAILED ->
            CloudXErrorCode.ADAPTER_NO_FILL

        MolocoAdError.ErrorType.AD_LOAD_TIMEOUT_ERROR ->
            CloudXErrorCode.ADAPTER_TIMEOUT

        MolocoAdError.ErrorType.AD_LOAD_LIMIT_REACHED ->
            CloudXErrorCode.ADAPTER_AD_FREQUENCY_CAPPED

        MolocoAdError.ErrorType.AD_SHOW_ERROR,
        MolocoAdError.ErrorType.AD_SHOW_ERROR_ALREADY_DISPLAYING ->
            CloudXErrorCode.ADAPTER_DISPLAY_FAILED

        // A not-loaded show error becomes ADAPTER_AD_NOT_READY when the flag is set, and
        // ADAPTER_INVALID_LOAD_STATE otherwise.
        MolocoAdError.ErrorType.AD_SHOW_ERROR_NOT_LOADED ->
            if (isAdPresentError) {
                CloudXErrorCode.ADAPTER_AD_NOT_READY
            } else {
                CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
            }

        MolocoAdError.ErrorType.AD_BID_PARSE_ERROR ->
            CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE

        MolocoAdError.ErrorType.AD_LOAD_WEBVIEW_FAILED ->
            CloudXErrorCode.ADAPTER_WEBVIEW_ERROR

        MolocoAdError.ErrorType.AD_SIGNAL_COLLECTION_FAILED ->
            CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        else ->
            CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }

    // For example, AD_LOAD_TIMEOUT_ERROR yields ADAPTER_TIMEOUT with a message beginning "[Moloco]
    // type=AD_LOAD_TIMEOUT_ERROR, code=".
    return code.toCloudXError(
        "[Moloco] type=${errorType.name}, code=${errorType.errorCode}, message=${description}"
    )
}

internal fun MolocoAdError.AdCreateError.toCloudXError(): CloudXError {
    // With no else branch, this when expression must cover every AdCreateError value, so a new
    // value will not compile until it is mapped here.
    val code = when (this) {
        MolocoAdError.AdCreateError.UNABLE_TO_CREATE_AD ->
            CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        MolocoAdError.AdCreateError.SDK_INIT_FAILED,
        MolocoAdError.AdCreateError.SDK_INIT_WAS_NOT_COMPLETED ->
            CloudXErrorCode.ADAPTER_NOT_INITIALIZED
    }

    return code.toCloudXError(
        "[Moloco] AdCreateError ${name} (code=${errorCode}): ${description}"
    )
}

/**
 * Both lookups return null when the key is absent, so callers must check the result before use.
 */
internal fun Bundle.getMolocoAppKey(): String? = getString("appKey")

internal fun Bundle.getMolocoPlacementId(): String? = getString("placement_id")

/**
 * A missing key defaults to false.
 */
internal fun Bundle.shouldAlwaysRewardUser(): Boolean =
    getBoolean("shouldAlwaysRewardUser", false)

/** Names CloudX as the mediator in Moloco init, bid-token and ad-create calls. */
internal fun getMolocoMediationInfo(): MediationInfo = MediationInfo("CloudX")
