/*
 * The Vungle privacy handler, bid-request extras provider and metadata provider the CloudX SDK
 * loads by name.
 */
package io.cloudx.adapter.vungle

import androidx.annotation.Keep
import com.vungle.ads.VungleAds
import com.vungle.ads.VunglePrivacySettings
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import io.cloudx.sdk.toCloudXError

/** Passes the manual GDPR consent and the do-not-sell choice (as CCPA opt-in) on when set. */
@Keep
object PrivacyHandler : CloudXAdapterPrivacyHandler() {
    /**
     * Each setting is applied only when the app set it, so a null leaves Vungle's current value
     * untouched.
     */
    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val settings = params.settings
        params.logger.d(
            "updatePrivacySettings(manualHasUserConsent=${settings.manualHasUserConsent}, manualIsDoNotSell=${settings.manualIsDoNotSell})"
        )
        // The consent flag is passed as the GDPR status with an empty string as the second
        // argument.
        settings.manualHasUserConsent?.let { VunglePrivacySettings.setGDPRStatus(it, "") }
        // Inverted because Vungle takes an opt-in flag, so do-not-sell true becomes CCPA status
        // false.
        settings.manualIsDoNotSell?.let { VunglePrivacySettings.setCCPAStatus(!it) }
    }
}

/** Sends the Vungle bidding token. */
@Keep
object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {
    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        // The token is read with the application context.
        val token = VungleAds.getBiddingToken(params.context.applicationContext)
        // A null token and an empty token both fail with ADAPTER_NOT_INITIALIZED instead of
        // sending an empty value.
        if (token.isNullOrEmpty()) {
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Vungle bidding token unavailable")
            )
        } else {
            // The token goes under bid_token, the same key the Meta, InMobi, Mintegral and Unity
            // Ads providers use.
            params.listener.onExtrasProvided(mapOf("bid_token" to token))
        }
    }
}

@Keep
object MetadataProvider : CloudXAdapterMetadataProvider() {
    /**
     * This is a fixed string, unlike networkSdkVersion, which is read from the Vungle SDK.
     */
    override val adapterVersion: String = "7.5.0.0"
    /**
     * Evaluated once, when MetadataProvider is first initialized, so it reports the Vungle SDK
     * actually linked.
     */
    override val networkSdkVersion: String = VungleAds.getSdkVersion()
}
