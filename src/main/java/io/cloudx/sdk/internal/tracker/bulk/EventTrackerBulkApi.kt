/*
 * Sends a batch of EventAM items as one JSON POST to a fixed endpoint and reports the outcome as a
 * CXResult instead of throwing. The request is built before the withIOContext block and then run
 * with retries inside it. The HTTP status, as well as any transport or unexpected exception, is
 * mapped to success or a CloudXErrorCode failure. Only coroutine cancellation reaches the caller
 * as an exception.
 */
package io.cloudx.sdk.internal.tracker.bulk

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.io.InterruptedIOException
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The client defaults to the gzip instance from CloudXHttpClient, and a caller may pass another
 * OkHttpClient instead.
 */
internal class EventTrackerBulkApi(
    context: Context,
    private val endpointUrl: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.gzipInstance(context),
) {

    suspend fun send(items: List<EventAM>): CXResult<Unit> {
        val httpRequest = Request.Builder()
            .url(endpointUrl)
            .post(
                items.toJson().toRequestBody(JSON_MEDIA_TYPE)
            ).build()

        return withIOContext {
            try {
                // use closes the response after its body is read, whichever branch is taken.
                httpClient.executeWithRetry(
                    httpRequest,
                    RetryStrategy.Exponential(maxAttempts = 3),
                    null,
                ).use { response ->
                    val responseBody = response.body?.string() ?: ""
                    // Branches are tried in order, so 429 matches before the 400..499 range. For
                    // example, 404 becomes NETWORK_CLIENT_ERROR with message "HTTP 404: <body>",
                    // and a 3xx status falls to the else branch.
                    when (response.code) {
                        200 -> {
                            // consider success
                            Unit.toSuccess()
                        }

                        204 -> {
                            // consider success
                            Unit.toSuccess()
                        }

                        429 -> {
                            CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        }

                        in 400..499 -> {
                            CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                                message = "HTTP ${response.code}: $responseBody"
                            )
                        }

                        in 500..599 -> {
                            CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                                message = "HTTP ${response.code}: $responseBody"
                            )
                        }

                        else -> {
                            CloudXErrorCode.NETWORK_ERROR.toFailure(
                                message = "HTTP ${response.code}: $responseBody"
                            )
                        }
                    }
                }
            } catch (t: CancellationException) {
                // Rethrown so coroutine cancellation propagates; otherwise the generic Exception
                // handler below would turn it into INTERNAL_ERROR.
                throw t
            } catch (t: InterruptedIOException) {
                // InterruptedIOException is a subclass of IOException, so it must be caught first
                // to be reported as a timeout.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(t.message, t)
            } catch (t: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(t.message, t)
            } catch (t: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(t.message, t)
            }
        }
    }
}
