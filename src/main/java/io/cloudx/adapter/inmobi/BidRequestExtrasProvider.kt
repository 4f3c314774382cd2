/*
 * Collects an InMobi bid token for a CloudX bid request, tagged with the partner name and version.
 */
package io.cloudx.adapter.inmobi

import androidx.annotation.Keep
import com.inmobi.sdk.InMobiSdk
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.toCloudXError

/**
 * Builds its token from the InMobi extras for the CloudX SDK version.
 */
@Keep
object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {
    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        // The second argument is null, so only the extras shape the token.
        val token = InMobiSdk.getToken(getInMobiExtras(CloudXSdkVersion), null)
        // Null and empty tokens both fail with ADAPTER_NOT_INITIALIZED, so a bid request never
        // carries an empty bid_token.
        if (token.isNullOrEmpty()) {
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("InMobi bid token unavailable")
            )
        } else {
            // On success the extras hold a single entry keyed bid_token.
            params.listener.onExtrasProvided(mapOf("bid_token" to token))
        }
    }
}
