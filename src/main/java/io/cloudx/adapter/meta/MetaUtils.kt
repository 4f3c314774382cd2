/*
 * Reads the Meta placement from the server extras and converts Meta ad errors into CloudX errors.
 */
package io.cloudx.adapter.meta

import android.os.Bundle
import com.facebook.ads.AdError
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

internal const val MetaSdkVersion = "6.20.0"
internal const val AdapterVersion = "$MetaSdkVersion.0"

internal fun getMetaPlacementId(serverExtras: Bundle): String? = serverExtras.getString("placement_id")

/** A missing error becomes an internal error. */
internal fun AdError?.toCloudXError(): CloudXError {
    val code = when (this?.errorCode) {
        AdError.NETWORK_ERROR_CODE -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        AdError.NO_FILL_ERROR_CODE -> CloudXErrorCode.ADAPTER_NO_FILL
        AdError.LOAD_TOO_FREQUENTLY_ERROR_CODE -> CloudXErrorCode.ADAPTER_AD_FREQUENCY_CAPPED
        AdError.SERVER_ERROR_CODE -> CloudXErrorCode.ADAPTER_SERVER_ERROR
        AdError.SHOW_CALLED_BEFORE_LOAD_ERROR_CODE -> CloudXErrorCode.ADAPTER_AD_NOT_READY
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    return code.toCloudXError("[Meta] code=${this?.errorCode}, message=${this?.errorMessage}")
}
