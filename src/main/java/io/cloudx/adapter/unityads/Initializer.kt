/*
 * Starts the Unity Ads SDK for CloudX with the game ID from the init data and reports the result
 * to the init listener; if it is already up, success is reported at once.
 */
package io.cloudx.adapter.unityads

import androidx.annotation.Keep
import com.unity3d.ads.UnityAds
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

@Keep
object Initializer : CloudXAdapterInitializer() {
    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        if (UnityAds.isInitialized()) {
            listener.onInitialized()
            return
        }
        val gameId = params.serverExtras.getUnityAdsGameId()
        if (gameId.isNullOrEmpty()) {
            val message = "Unity Ads game ID is null or empty"
            params.logger.e(message)
            listener.onInitializationFailed(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(message))
            return
        }
        UnityAds.initialize(params.context.applicationContext, gameId, params.testMode) { error ->
            if (error == null) {
                params.logger.d("Unity Ads SDK initialized")
                listener.onInitialized()
            } else {
                params.logger.e("Unity Ads SDK failed to initialize: ${error.message}")
                listener.onInitializationFailed(error.toCloudXError())
            }
        }
    }
}
