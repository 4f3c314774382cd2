/*
 * Starts the Meta audience network SDK for CloudX and reports the result to the init listener; if
 * it is already up, success is reported at once.
 */
package io.cloudx.adapter.meta

import androidx.annotation.Keep
import com.facebook.ads.AudienceNetworkAds
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

@Keep
object Initializer : CloudXAdapterInitializer() {
    override fun initialize(params: CloudXAdapterInitParams) {
        val context = params.context.applicationContext
        if (AudienceNetworkAds.isInitialized(context)) {
            params.listener.onInitialized()
            return
        }
        AudienceNetworkAds.initialize(context) { success, message ->
            params.logger.d("Meta SDK init: success=$success, $message")
            if (success) params.listener.onInitialized()
            else params.listener.onInitializationFailed(CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(message))
        }
    }
}
