/*
 * Collects the Meta bidder token for a CloudX bid request.
 */
package io.cloudx.adapter.meta

import androidx.annotation.Keep
import com.facebook.ads.BidderTokenProvider
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.toCloudXError

@Keep
object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {
    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        // The token is read with the application context, not the caller's context.
        val token = BidderTokenProvider.getBidderToken(params.context.applicationContext)
        // A null token and an empty token are treated alike. Both fail the provision with
        // ADAPTER_NOT_INITIALIZED, so bid_token is never sent empty.
        if (token.isNullOrEmpty()) {
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Meta bidder token unavailable")
            )
        } else {
            // The bid request gets one entry, keyed bid_token, the same key the other network
            // providers use.
            params.listener.onExtrasProvided(mapOf("bid_token" to token))
        }
    }
}
