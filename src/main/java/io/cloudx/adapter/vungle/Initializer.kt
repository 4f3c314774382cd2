/*
 * Starts the Vungle SDK for CloudX with the app ID from the init data and reports the result to
 * the init listener; if it is already up, success is reported at once.
 */
package io.cloudx.adapter.vungle

import androidx.annotation.Keep
import com.vungle.ads.VungleAds
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

@Keep
object Initializer : CloudXAdapterInitializer() {
    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        if (VungleAds.isInitialized()) {
            listener.onInitialized()
            return
        }
        val appId = params.serverExtras.getVungleAppId()
        if (appId.isNullOrEmpty()) {
            val message = "Vungle app ID is null or empty"
            params.logger.e(message)
            listener.onInitializationFailed(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(message))
            return
        }
        VungleAds.init(params.context.applicationContext, appId) { error ->
            if (error == null) {
                params.logger.d("Vungle SDK initialized")
                listener.onInitialized()
            } else {
                params.logger.e("Vungle SDK failed to initialize: ${error.errorMessage}")
                listener.onInitializationFailed(error.convertToCloudXError())
            }
        }
    }
}
