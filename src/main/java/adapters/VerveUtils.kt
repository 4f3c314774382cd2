/*
 * Helpers shared by the Verve adapters: the app token from the init data, the HyBid version, and
 * the mapping of HyBid errors onto CloudX errors.
 */
package adapters

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import net.pubnative.lite.sdk.HyBid
import net.pubnative.lite.sdk.HyBidError

object VerveUtils {
    fun getAppToken(serverExtras: Bundle): String? = serverExtras.getString("appToken")

    fun getSdkVersion(): String = HyBid.getHyBidVersion()

    fun toCloudXError(error: HyBidError): CloudXError = when (error.code) {
        HyBidError.NO_FILL -> CloudXErrorCode.ADAPTER_NO_FILL
        HyBidError.NOT_READY -> CloudXErrorCode.ADAPTER_AD_NOT_READY
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }.toCloudXError("[Verve] code=${error.code}, message=${error.message}")

    /** The error a load reports before HyBid has been initialized. */
    internal fun notInitialized(): CloudXError =
        CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Verve SDK not initialized")
}
