/*
 * Starts the Mintegral SDK for CloudX with the app ID and key from the init data and reports the
 * result to the init listener; the adapters load only once it has succeeded.
 */
package io.cloudx.adapter.mintegral

import androidx.annotation.Keep
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.toCloudXError

/** True once the Mintegral SDK reported a successful init. */
internal fun isMintegralSdkInitialized(): Boolean = Initializer.initialized

/**
 * Records the init outcome in initialized, which isMintegralSdkInitialized exposes to the
 * adapters.
 */
@Keep
object Initializer : CloudXAdapterInitializer() {
    /**
     * Volatile, so a write made in the init callback is visible to readers on other threads.
     */
    @Volatile
    internal var initialized = false
        /**
         * Only this object sets it, and only on success. A failed init leaves it false, so the
         * next initialize call tries again.
         */
        private set

    /**
     * Asks the CloudX SDK to run initialize on the main thread.
     */
    override val initThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        // A repeat call after success reports success at once, without calling Mintegral again.
        if (initialized) {
            listener.onInitialized()
            return
        }
        val appId = params.serverExtras.getMintegralAppId()
        val appKey = params.serverExtras.getMintegralAppKey()
        // Both values are required. For example, an app ID with an empty key fails with
        // ADAPTER_INVALID_SERVER_EXTRAS before the SDK is touched.
        if (appId.isNullOrEmpty() || appKey.isNullOrEmpty()) {
            val message = "Mintegral app ID or app key is null or empty"
            params.logger.e(message)
            listener.onInitializationFailed(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(message))
            return
        }
        val sdk = MBridgeSDKFactory.getMBridgeSDK()
        // The result is reported only from these callbacks, never from initialize itself. The SDK
        // gets the application context.
        sdk.init(sdk.getMBConfigurationMap(appId, appKey), params.context.applicationContext, object : SDKInitStatusListener {
            override fun onInitSuccess() {
                params.logger.d("Mintegral SDK initialized")
                // Set before the listener is notified, so code that reacts to onInitialized
                // already sees the SDK as initialized.
                initialized = true
                listener.onInitialized()
            }

            override fun onInitFail(errorMessage: String?) {
                params.logger.e("Mintegral SDK failed to initialize: $errorMessage")
                // The message is prefixed with [Mintegral] and reads null when Mintegral supplies
                // none.
                listener.onInitializationFailed(
                    CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError("[Mintegral] $errorMessage")
                )
            }
        })
    }
}
