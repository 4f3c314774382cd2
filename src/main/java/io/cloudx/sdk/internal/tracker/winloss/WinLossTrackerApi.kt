package io.cloudx.sdk.internal.tracker.winloss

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

/**
 * API implementation for sending win/loss events to the CloudX backend.
 * Sends JSON payload as POST request to the configured endpoint.
 *
 * @param context The application context (used to create the default HTTP client)
 * @param appKey Authentication key for the CloudX service
 * @param endpointUrl URL of the win/loss tracking endpoint
 * @param httpClient HTTP client for making requests
 */
internal class WinLossTrackerApi(
    context: Context,
    private val appKey: String,
    private val endpointUrl: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.gzipInstance(context),
) {

    /**
     * Sends a win/loss event to the CloudX backend.
     *
     * @param payloadJson The JSON payload to send
     * @return CXResult.Success with Unit if successful, CXResult.Failure with error details otherwise
     */
    suspend fun send(payloadJson: String): CXResult<Unit> {
        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .post(payloadJson.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        val retryStrategy = RetryStrategy.Exponential(maxAttempts = 3)

        return withIOContext {
            try {
                // Each send makes up to three attempts under an exponential retry strategy; use
                // closes the response, so the body is read inside it.
                httpClient.executeWithRetry(request, retryStrategy, null).use { response ->
                    val body = response.body?.string() ?: ""

                    when {
                        // Only 200 and 204 count as success, and any other 2xx falls to the else
                        // branch as NETWORK_ERROR.
                        response.code == 200 -> Unit.toSuccess()
                        response.code == 204 -> Unit.toSuccess()
                        // This check comes before the 400..499 range, which would otherwise report
                        // 429 as a generic client error.
                        response.code == 429 -> {
                            CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        }
                        response.code in 400..499 -> {
                            CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}: $body")
                        }
                        response.code in 500..599 -> {
                            CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}: $body")
                        }
                        else -> {
                            CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}: $body")
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of becoming a failure
                // result; it must come before the Exception catch.
                throw e
            } catch (e: InterruptedIOException) {
                // InterruptedIOException, which includes socket timeouts, extends IOException, so
                // this catch must come first to report a timeout.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                // Remaining exceptions become INTERNAL_ERROR results instead of escaping to the
                // caller.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
