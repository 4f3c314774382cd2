/*
 * Reads Mintegral identifiers from a server-extras Bundle and turns Mintegral's free-text error
 * messages into CloudX errors. toMintegralError replaces a null message with a default, classifies
 * it with guessErrorCodeFromMessage and prefixes the text with "[Mintegral]".
 */
package io.cloudx.adapter.mintegral

import android.os.Bundle

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * Returns null when the key is absent. The rewarded adapter treats null and empty alike as invalid
 * extras.
 */
internal fun Bundle.getMintegralPlacementId(): String? {
    return getString("placement_id")
}

internal fun Bundle.getMintegralAdUnitId(): String? {
    return getString("ad_unit_id")
}

internal fun Bundle.getMintegralAppId(): String? {
    return getString("appID")
}

internal fun Bundle.getMintegralAppKey(): String? {
    return getString("appKey")
}

/**
 * Guess error code from error message string.
 * Since Mintegral SDK uses string error messages, we need to infer the error code.
 */
private fun guessErrorCodeFromMessage(errorMsg: String): CloudXErrorCode {
    // Branches are tried top to bottom and the first match wins, so a message matching several
    // patterns gets the earliest code. For example, "network exception: load timeout" yields
    // ADAPTER_NO_CONNECTION, not ADAPTER_TIMEOUT. Only "init error" needs an exact match. The
    // startsWith checks ignore case, while the contains checks are case-sensitive.
    return when {
        // "init error" indicates SDK not initialized
        errorMsg == "init error" -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED
        errorMsg.contains("EXCEPTION_IV_RECALLNET_INVALIDATE") -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED

        // "no ads available can show" or "no ads available" indicates no fill
        errorMsg.contains("no ads available can show") -> CloudXErrorCode.ADAPTER_NO_FILL
        // Also matches the longer "no ads available can show" phrase above, so both map to no
        // fill.
        errorMsg.contains("no ads available") -> CloudXErrorCode.ADAPTER_NO_FILL
        errorMsg.contains("no server ads available") -> CloudXErrorCode.ADAPTER_NO_FILL
        errorMsg.contains("no ads source") -> CloudXErrorCode.ADAPTER_NO_FILL
        errorMsg.contains("load no ad") -> CloudXErrorCode.ADAPTER_NO_FILL
        errorMsg.contains("EXCEPTION_RETURN_EMPTY") -> CloudXErrorCode.ADAPTER_NO_FILL
        
        // "network exception" indicates no connection
        errorMsg.startsWith("network exception", ignoreCase = true) -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        errorMsg.contains("Network error,I/O exception") -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        
        // "request parameter is null" indicates bad request
        errorMsg.startsWith("request parameter is null", ignoreCase = true) -> CloudXErrorCode.ADAPTER_BAD_REQUEST
        
        // "load timeout" indicates timeout
        errorMsg.startsWith("load timeout", ignoreCase = true) -> CloudXErrorCode.ADAPTER_TIMEOUT
        errorMsg.contains("EXCEPTION_TIMEOUT") -> CloudXErrorCode.ADAPTER_TIMEOUT
        
        // Configuration errors
        errorMsg.contains("EXCEPTION_SIGN_ERROR") -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        errorMsg.contains("EXCEPTION_UNIT_NOT_FOUND") -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        errorMsg.contains("EXCEPTION_UNIT_ID_EMPTY") -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        errorMsg.contains("EXCEPTION_UNIT_NOT_FOUND_IN_APP") -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        errorMsg.contains("EXCEPTION_UNIT_ADTYPE_ERROR") -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        errorMsg.contains("EXCEPTION_APP_ID_EMPTY") -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        errorMsg.contains("EXCEPTION_APP_NOT_FOUND") -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        errorMsg.contains("UnitId is null") -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR // Default fallback
    }
}

/**
 * Convert Mintegral error string message to CloudXError.
 */
internal fun String?.toMintegralError(): CloudXError {
    // For example, a null message becomes "Unknown Mintegral error", matches no branch, and yields
    // ADAPTER_INTERNAL_ERROR with the text "[Mintegral] Unknown Mintegral error".
    val msg = this ?: "Unknown Mintegral error"
    val errorCode = guessErrorCodeFromMessage(msg)
    return errorCode.toCloudXError("[Mintegral] $msg")
}
