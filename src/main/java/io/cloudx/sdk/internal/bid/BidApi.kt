/*
 * Sends a bid request and returns the parsed auction response, unless an override loader supplies
 * a response first, in which case no network call is made. The HTTP call goes through the shared
 * executeRequest helper. A 200 body is parsed into a BidResponse, and a 204 goes to the standard
 * no-content handler. After each real request the outcome is stored against the auction ID, and
 * failures other than no fill are reported to both the event tracker and telemetry.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeRequest
import io.cloudx.sdk.internal.httpclient.standardCloudXNoContentHandler
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Posts a bid request to the auction endpoint, tried up to [bidRequestMaxRetries] times within
 * [timeoutMillis] each. A 204 is no fill (or the SDK/ads disabled, per X-CloudX-Status). The
 * outcome is kept as the auction's `sdk.bidResult` field; failures other than no fill are tracked
 * as errors.
 */
internal class BidApi(
    context: Context,
    private val auctionEndpointUrl: String,
    private val timeoutMillis: Long,
    private val bidRequestMaxRetries: Int,
    private val trackingFieldResolver: TrackingFieldResolver,
    private val eventTracker: EventTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val bidResponseOverrideLoader: BidResponseOverrideLoader? = null,
    private val httpClient: OkHttpClient = CloudXHttpClient.gzipInstance(context),
) {
    suspend fun requestBid(appKey: String, payload: BidRequestPayload): CXResult<BidResponse> {
        // An override ends the method right away, so no sdk.bidResult field is set and no error is
        // tracked for that auction.
        bidResponseOverrideLoader?.loadBidResponseOverride()?.let { return it.toSuccess() }

        val request = Request.Builder()
            .url(auctionEndpointUrl)
            .withBearerAuth(appKey)
            .post(payload.bodyJson.toRequestBody(JSON_MEDIA_TYPE))
            .tag(CXRequestType::class.java, CXRequestType.BID)
            .build()
        // The retry count is raised to at least 1, so a configured 0 or negative value still makes
        // one attempt.
        val result = httpClient.executeRequest(
            request,
            RetryStrategy.Exponential(bidRequestMaxRetries.coerceAtLeast(1)),
            timeoutMillis,
            onOk = { _, body -> jsonToBidResponse(body) },
            onNoContent = { response, body -> standardCloudXNoContentHandler()(response, body) },
        )

        val auctionId = payload.legacySnapshot.auctionId
        val error = result.failureOrNull()
        // A success is recorded as "BID" and a failure as its error code name, for example
        // "NO_FILL".
        trackingFieldResolver.setSdkParam(auctionId, "sdk.bidResult", error?.code?.name ?: "BID")
        if (error != null && error.code != CloudXErrorCode.NO_FILL) {
            eventTracker.trackError("bidRequest", error.formattedMessage)
            eventTelemetryTracker.trackError("Bid request failed", error.formattedMessage)
        }
        return result
    }
}
