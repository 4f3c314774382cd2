/*
 * Sends a batch of telemetry events as one JSON array in an authenticated POST, retrying with
 * exponential backoff, and turns the outcome into a CXResult. The body and request are built on
 * the caller's coroutine, and only the network call runs inside withIOContext. HTTP status codes
 * and I/O exceptions become CloudXErrorCode failures, while cancellation is rethrown.
 */
package io.cloudx.sdk.internal.telemetry

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal class EventTelemetryApi(
    context: Context,
    private val appKey: String,
    private val maxAttempts: Int = 3,
    private val baseDelayMs: Long = 1000,
    private val httpClient: OkHttpClient = CloudXHttpClient.gzipInstance(context)
) {

    suspend fun post(
        endpointUrl: String,
        events: List<JSONObject>,
    ): CXResult<Unit> {
        // An empty batch succeeds at once and makes no network call.
        if (events.isEmpty()) return Unit.toSuccess()

        // Events keep their list order in a single array, so two events give "[{...},{...}]".
        val requestBody = JSONArray().apply {
            events.forEach { put(it) }
        }.toString()

        // Building happens outside the try, so an exception thrown while building the request goes
        // to the caller rather than becoming a failure result.
        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .post(
                requestBody.toRequestBody(
                    JSON_MEDIA_TYPE
                )
            )
            .build()

        // A fresh strategy is made on each call from the constructor values, which default to 3
        // attempts and a 1000 ms base delay.
        val retryStrategy =
            RetryStrategy.Exponential(maxAttempts = maxAttempts, baseDelayMs = baseDelayMs)

        return withIOContext {
            try {
                // use closes the response after the body has been read into a string, which
                // happens for every status code.
                httpClient.executeWithRetry(request, retryStrategy, null).use { response ->
                    val responseBody = response.body?.string().orEmpty()

                    when (response.code) {
                        200 -> Unit.toSuccess()
                        204 -> Unit.toSuccess()
                        // The when picks the first match, so 429 must come before the 400..499
                        // range to get its own code, and its body is not included.
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                            "HTTP ${response.code}: $responseBody"
                        )

                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                            "HTTP ${response.code}: $responseBody"
                        )

                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                            "HTTP ${response.code}: $responseBody"
                        )
                    }
                }
            } catch (e: CancellationException) {
                throw e // CancellationException is control-flow; always rethrow
            } catch (e: InterruptedIOException) {
                // InterruptedIOException is a subclass of IOException, so it has to be caught
                // first to be reported as a timeout.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                // Any other exception from the call or from reading the body becomes an internal
                // error instead of escaping.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
