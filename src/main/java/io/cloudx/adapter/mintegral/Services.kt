/*
 * The Mintegral privacy handler, bid-request extras provider and metadata provider the CloudX SDK
 * loads by name.
 */
package io.cloudx.adapter.mintegral

import androidx.annotation.Keep
import com.mbridge.msdk.mbbid.out.BidManager
import com.mbridge.msdk.out.MBridgeSDKFactory
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import io.cloudx.sdk.toCloudXError

/** Passes the manual consent and do-not-sell (as do-not-track) choices on when they are set. */
@Keep
object PrivacyHandler : CloudXAdapterPrivacyHandler() {
    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val settings = params.settings
        params.logger.d(
            "updatePrivacySettings(manualHasUserConsent=${settings.manualHasUserConsent}, manualIsDoNotSell=${settings.manualIsDoNotSell})"
        )
        val sdk = MBridgeSDKFactory.getMBridgeSDK()
        settings.manualHasUserConsent?.let { sdk.setConsentStatus(params.context, it) }
        settings.manualIsDoNotSell?.let { sdk.setDoNotTrackStatus(it) }
    }
}

/** Sends the Mintegral buyer ID as the bid token. */
@Keep
object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {
    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val token = BidManager.getBuyerUid(params.context.applicationContext)
        if (token.isNullOrEmpty()) {
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Mintegral buyer ID unavailable")
            )
        } else {
            params.listener.onExtrasProvided(mapOf("bid_token" to token))
        }
    }
}

@Keep
object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterVersion: String = AdapterVersion
    override val networkSdkVersion: String = MintegralSdkVersion
}
