/*
 * Starts the Ixnedor SDK once per process and reports the result to the init listener. A shared
 * atomic flag blocks repeat starts. The site ID is resolved from server extras, optional account
 * and zone settings go to SdkConfig, and test and mediation mode are set before the SDK's init
 * builder runs. Success is reported as soon as init is called, not from the SDK callback.
 */
package io.cloudx.adapter.ixnedor

import androidx.annotation.Keep
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.atomic.AtomicBoolean
import ixnedor.SiteIdResolver

@Keep
object Initializer : CloudXAdapterInitializer() {

    /**
     * Set true by the first call that gets past the guard. It is reset to false only when the site
     * ID is missing, so a later call with valid extras can try again.
     */
    private val initialized = AtomicBoolean(false)
    override val initThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    fun isInitialized(): Boolean = initialized.get()

    override fun initialize(params: CloudXAdapterInitParams) {
        val logger = params.logger
        val context = params.context
        val serverExtras = params.serverExtras
        val testMode = params.testMode
        val listener = params.listener

        // Check if already initialized
        if (!initialized.compareAndSet(false, true)) {
            // compareAndSet lets exactly one caller through. Every other call ends here and
            // reports success without touching the SDK again.
            logger.d("Ixnedor SDK already initialized")
            listener.onInitialized()
            return
        }

        // Resolve site ID: "siteId" key first, then the resolver's lookup
        val siteId = serverExtras.getString("siteId")
            ?: SiteIdResolver.resolveSiteId(serverExtras)

        // An empty string counts as missing, the same as null from both the key and the resolver.
        if (siteId.isNullOrEmpty()) {
            initialized.set(false)
            val message = "Ixnedor site ID / app ID not found in init data"
            logger.e(message)
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    message
                )
            )
            return
        }

        // Optional parameters
        val accountId = serverExtras.getString("accountId")
        // A missing zone array becomes an empty list.
        val zoneIds = serverExtras.getStringArray("zoneIds")?.toList() ?: emptyList()
        SdkConfig.configure(accountId, siteId, zoneIds)

        logger.d("Initializing Ixnedor SDK with appId: $siteId, accountId: ${accountId ?: "(not provided)"}, zoneIds: $zoneIds")

        // Enable test ads when in test mode
        com.ixnedor.sdk.adsbase.IxnedorSDK.setTestAdsEnabled(testMode)

        // Enable Ixnedor mediation mode
        com.ixnedor.sdk.adsbase.IxnedorSDK.enableMediationMode(context.applicationContext, "CloudX", "3.2.0")

        // Use InitParams builder for SDK initialization
        val initParams = com.ixnedor.sdk.adsbase.IxnedorSDK
            .initParams(context.applicationContext, siteId)
        // The account ID is applied only when it is present and non-empty.
        if (!accountId.isNullOrEmpty()) {
            initParams.setAccountId(accountId)
        }
        initParams
            .setCallback {
                logger.d("Ixnedor SDK v${com.ixnedor.sdk.adsbase.IxnedorSDK.getVersion()} init callback received")
            }
            .init()

        // Treat as initialized without waiting for the init callback
        logger.d("Ixnedor SDK init called, treating as initialized (optimistic)")
        listener.onInitialized()
    }
}
