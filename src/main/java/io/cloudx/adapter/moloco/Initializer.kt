/*
 * Starts the Moloco SDK for CloudX and reports the result to the init listener. If Moloco is
 * already up, it reports success at once. If the server extras have no app key, it fails before
 * Moloco is called. Otherwise it maps Moloco's asynchronous init status onto either success or an
 * initialization error. Each of these paths ends in one listener call.
 */
package io.cloudx.adapter.moloco

import androidx.annotation.Keep
import com.moloco.sdk.publisher.Initialization
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoInitializationListener
import com.moloco.sdk.publisher.MolocoInitStatus
import com.moloco.sdk.publisher.init.MolocoInitParams
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer

/**
 * Moloco initialization.
 * Required Moloco SDK parameters:
 * - App key.
 */
@Keep
object Initializer : CloudXAdapterInitializer() {
    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger
        val context = params.context
        val extras = params.serverExtras

        // A repeat call reports success without reading the app key, so a later call with
        // different extras does not re-initialize Moloco.
        if (Moloco.isInitialized()) {
            logger.d("Moloco SDK already initialized")
            listener.onInitialized()
            return
        }

        val appKey = extras.getMolocoAppKey()
        // A null key and an empty string both fail here as a server-extras problem, so
        // Moloco.initialize is never reached without a key.
        if (appKey.isNullOrEmpty()) {
            val message = "Moloco app key is null or empty"
            logger.e(message)
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(message)
            )
            return
        }

        logger.d("Initializing Moloco SDK")
        Moloco.initialize(
            MolocoInitParams(
                context.applicationContext,
                appKey,
                getMolocoMediationInfo()
            ),
            object : MolocoInitializationListener {
                override fun onMolocoInitializationStatus(initStatus: MolocoInitStatus) {
                    // Any status other than SUCCESS counts as failure, and its description is
                    // carried into the CloudX error message.
                    if (initStatus.initialization == Initialization.SUCCESS) {
                        logger.d("Moloco SDK initialized successfully")
                        listener.onInitialized()
                    } else {
                        val message = "Moloco SDK failed to initialize: ${initStatus.description}"
                        logger.e(message)
                        listener.onInitializationFailed(
                            CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(message)
                        )
                    }
                }
            }
        )
    }
}
