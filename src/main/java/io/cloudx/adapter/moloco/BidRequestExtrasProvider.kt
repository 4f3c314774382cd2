/*
 * Collects a Moloco bid token for a CloudX bid request and hands it back through the params
 * listener. provideExtras returns at once, and the outcome arrives later in either the listener's
 * success callback or its failure callback. The application context is used, not the caller's
 * context.
 */
package io.cloudx.adapter.moloco

import androidx.annotation.Keep
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.MolocoBidTokenListener
import com.moloco.sdk.publisher.Moloco
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider

@Keep
object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {
    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val logger = params.logger
        val context = params.context.applicationContext
        logger.d("Requesting Moloco bid token")

        Moloco.getBidToken(getMolocoMediationInfo(), context, object : MolocoBidTokenListener {
            override fun onBidTokenResult(bidToken: String, error: MolocoAdError.ErrorType?) {
                // A null error is the only success signal. On success the token is sent as a
                // one-entry map under the key bid_token. Any error becomes an internal adapter
                // error that carries Moloco's description.
                if (error == null) {
                    logger.d("Bid token collected successfully")
                    val data = mapOf("bid_token" to bidToken)
                    params.listener.onExtrasProvided(data)
                } else {
                    val message = "Moloco bid token error: ${error.description}"
                    logger.e(message)
                    params.listener.onExtrasProvisionFailed(
                        CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(message)
                    )
                }
            }
        })
    }
}
