/*
 * Initializes the HyBid SDK for the Verve adapter. initialize first checks the app token and the
 * Application context. It then uses an atomic flag so only the first caller runs HyBid setup,
 * while later callers are told of success at once. The flag is cleared if HyBid does not come up,
 * which lets a later call retry. isInitialized is true only when the flag and HyBid both agree.
 */
package io.cloudx.adapter.verve

import adapters.VerveUtils

import android.app.Application

import androidx.annotation.Keep

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.atomic.AtomicBoolean

import net.pubnative.lite.sdk.HyBid

@Keep
object Initializer : CloudXAdapterInitializer() {
    /**
     * Set before HyBid.initialize runs and cleared when it fails, so setup never runs twice at the
     * same time.
     */
    private val initialized = AtomicBoolean(false)

    override val initThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    override fun initialize(params: CloudXAdapterInitParams) {
        val logger = params.logger
        val listener = params.listener
        val appToken = VerveUtils.getAppToken(params.serverExtras)
        // Both validation failures return before the flag is touched, so a later call with valid
        // extras can still initialize.
        if (appToken.isNullOrBlank()) {
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Missing app token",
                )
            )
            return
        }

        val application = params.context.applicationContext as? Application
        if (application == null) {
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                    "Application context is required",
                )
            )
            return
        }

        // A concurrent caller that loses this race is reported initialized even if the winner's
        // HyBid setup then fails.
        if (!initialized.compareAndSet(false, true)) {
            logger.d("SDK already initialized")
            listener.onInitialized()
            return
        }

        HyBid.setTestMode(params.testMode)
        HyBid.initialize(appToken, application)

        if (HyBid.isInitialized()) {
            logger.d("SDK initialized")
            listener.onInitialized()
        } else {
            initialized.set(false)
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                    "SDK initialization failed",
                )
            )
        }
    }

    fun isInitialized(): Boolean = initialized.get() && HyBid.isInitialized()
}
