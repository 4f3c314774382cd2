/*
 * The Unity Ads privacy handler, bid-request extras provider and metadata provider the CloudX SDK
 * loads by name.
 */
package io.cloudx.adapter.unityads

import androidx.annotation.Keep
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MetaData
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import io.cloudx.sdk.toCloudXError

/** Commits the manual GDPR consent and do-not-sell (as "privacy.consent" opt-out) when set. */
@Keep
object PrivacyHandler : CloudXAdapterPrivacyHandler() {
    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val settings = params.settings
        params.logger.d(
            "updatePrivacySettings(manualHasUserConsent=${settings.manualHasUserConsent}, manualIsDoNotSell=${settings.manualIsDoNotSell})"
        )
        val metaData = MetaData(params.context)
        settings.manualHasUserConsent?.let { metaData.set("gdpr.consent", it) }
        settings.manualIsDoNotSell?.let { metaData.set("privacy.consent", !it) }
        metaData.commit()
    }
}

/** Sends the Unity Ads bid token for the requested format. */
@Keep
object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {
    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val token = UnityAds.getToken(params.adFormat.toUnityAdFormat())
        if (token.isNullOrEmpty()) {
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Unity Ads token unavailable")
            )
        } else {
            params.listener.onExtrasProvided(mapOf("bid_token" to token))
        }
    }
}

@Keep
object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterVersion: String = AdapterVersion
    override val networkSdkVersion: String = UnityAdsSdkVersion
}
