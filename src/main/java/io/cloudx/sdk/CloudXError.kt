/*
 * Maps every SDK failure to a numbered code and wraps it in CloudXError, with helpers that build
 * one from a code or from a thrown exception. The codes group by hundreds: 1xx for SDK state, 2xx
 * for network and 3xx for adapters.
 */
package io.cloudx.sdk

/** Error codes reported by the SDK; [code] is the number sent in telemetry. */
enum class CloudXErrorCode(val code: Int) {
    NOT_INITIALIZED(100),
    SDK_DISABLED(101),
    ADS_DISABLED(102),
    INVALID_AD_UNIT(103),
    INTERNAL_ERROR(104),
    AD_NOT_READY(105),
    NO_FILL(106),

    NETWORK_ERROR(200),
    NETWORK_TIMEOUT(201),
    NETWORK_CLIENT_ERROR(202),
    NETWORK_SERVER_ERROR(203),
    NETWORK_TOO_MANY_REQUESTS(204),
    NETWORK_INVALID_RESPONSE(205),

    ADAPTER_INTERNAL_ERROR(300),
    ADAPTER_NOT_INITIALIZED(301),
    ADAPTER_INITIALIZATION_ERROR(302),
    ADAPTER_INITIALIZATION_TIMEOUT(303),
    ADAPTER_INVALID_CONFIGURATION(304),
    ADAPTER_INVALID_SERVER_EXTRAS(305),
    ADAPTER_NO_FILL(306),
    ADAPTER_AD_NOT_READY(307),
    ADAPTER_AD_EXPIRED(308),
    ADAPTER_INVALID_LOAD_STATE(309),
    ADAPTER_DISPLAY_FAILED(310),
    ADAPTER_TIMEOUT(311),
    ADAPTER_NO_CONNECTION(312),
    ADAPTER_WEBVIEW_ERROR(313),
    ADAPTER_SERVER_ERROR(314),
    ADAPTER_BAD_REQUEST(315),
    ADAPTER_MISSING_ACTIVITY(316),
    ADAPTER_MISSING_NATIVE_AD_ASSETS(317),
    ADAPTER_BID_TOKEN_TIMEOUT(318),
    ADAPTER_AD_FREQUENCY_CAPPED(319),
}

/** An error with its [code], an optional [message] and the [cause] behind it. */
data class CloudXError(
    val code: CloudXErrorCode,
    val message: String? = null,
    val cause: Throwable? = null,
) {
    /**
     * For example, NO_FILL with message "empty" gives "NO_FILL (106): empty"; with a null message
     * it gives only "NO_FILL (106)".
     */
    val formattedMessage: String
        get() = "${code.name} (${code.code})" + (message?.let { ": $it" } ?: "")

    /**
     * Overridden so that logging or concatenating the error prints the formatted text instead of
     * the data-class field dump.
     */
    override fun toString(): String = formattedMessage
}

fun CloudXErrorCode.toCloudXError(message: String? = null, cause: Throwable? = null): CloudXError =
    CloudXError(this, message, cause)

/**
 * The extension above compiles to the same JVM signature (code, message, cause), so this overload
 * needs its own JVM name to avoid a clash.
 */
@JvmName("toCloudXErrorOf")
fun toCloudXError(code: CloudXErrorCode, message: String? = null, cause: Throwable? = null): CloudXError =
    CloudXError(code, message, cause)

/**
 * Any exception becomes INTERNAL_ERROR and is kept as the cause; a null message falls back to the
 * class name, so IllegalStateException() gives "INTERNAL_ERROR (104): IllegalStateException".
 */
fun Throwable.toCloudXError(): CloudXError =
    CloudXError(CloudXErrorCode.INTERNAL_ERROR, message ?: javaClass.simpleName, this)

@JvmName("toCloudXErrorFrom")
fun toCloudXError(e: Throwable): CloudXError = e.toCloudXError()

/** A 4xx answer other than 429: sending the same request again will not help. */
fun CloudXErrorCode.isNonRetryableClientError(): Boolean = this == CloudXErrorCode.NETWORK_CLIENT_ERROR
