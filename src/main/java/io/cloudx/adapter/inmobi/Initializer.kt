/*
 * Starts the InMobi SDK for CloudX with the account ID from the init data and keeps the partner
 * name ("tp") that every InMobi ad request carries. If InMobi is already up, it reports success at
 * once; a missing account ID fails before InMobi is called.
 */
package io.cloudx.adapter.inmobi

import androidx.annotation.Keep
import com.inmobi.sdk.InMobiSdk
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

@Keep
object Initializer : CloudXAdapterInitializer() {
    @Volatile
    var partnerName: String? = null
        private set

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger
        partnerName = params.serverExtras.getInMobiPartnerName()

        if (InMobiSdk.isSDKInitialized()) {
            logger.d("InMobi SDK already initialized")
            listener.onInitialized()
            return
        }

        val accountId = params.serverExtras.getInMobiAccountId()
        if (accountId.isNullOrEmpty()) {
            val message = "InMobi account ID is null or empty"
            logger.e(message)
            listener.onInitializationFailed(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(message))
            return
        }

        logger.d("Initializing InMobi SDK for placements ${params.serverExtras.getInMobiPlacementIds()}")
        InMobiSdk.init(params.context.applicationContext, accountId, null) { error ->
            if (error == null) {
                logger.d("InMobi SDK initialized successfully")
                listener.onInitialized()
            } else {
                logger.e("InMobi SDK failed to initialize: $error")
                listener.onInitializationFailed(CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(error))
            }
        }
    }
}
