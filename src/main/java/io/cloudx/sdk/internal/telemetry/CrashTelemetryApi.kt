/*
 * Sends a JSON crash payload to a given endpoint as a POST carrying the app key as bearer auth,
 * and returns the outcome as a CXResult instead of throwing. The request is executed on the IO
 * context through the retry helper. Either the HTTP status or the exception type picks the error
 * code.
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
import java.io.InterruptedIOException
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * CloudX Crash Telemetry API.
 */
internal class CrashTelemetryApi(
    context: Context,
    private val appKey: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.gzipInstance(context),
) {

    /**
     * Succeeds only on 200 and 204; any other status, and any exception except cancellation,
     * becomes a Failure.
     */
    suspend fun post(
        endpointUrl: String,
        payload: JSONObject,
    ): CXResult<Unit> {
        val body = payload.toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .post(body)
            .build()

        // At most three attempts.
        val strategy = RetryStrategy.Exponential(maxAttempts = 3)

        return withIOContext {
            try {
                // use closes the response once the body is read; a missing body becomes an empty
                // string in error messages.
                httpClient.executeWithRetry(request, strategy, null).use { response ->
                    val responseBody = response.body?.string() ?: ""

                    when (response.code) {
                        200 -> Unit.toSuccess()

                        204 -> Unit.toSuccess()

                        // Matched before the 400..499 range, so a 429 gets its own code rather
                        // than NETWORK_CLIENT_ERROR.
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()

                        in 400..499 -> {
                            CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                                "HTTP ${response.code}: $responseBody",
                            )
                        }

                        in 500..599 -> {
                            CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                                "HTTP ${response.code}: $responseBody",
                            )
                        }

                        else -> {
                            CloudXErrorCode.NETWORK_ERROR.toFailure(
                                "HTTP ${response.code}: $responseBody",
                            )
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being caught below as
                // INTERNAL_ERROR.
                throw e
            } catch (e: InterruptedIOException) {
                // Must precede the IOException catch because InterruptedIOException is a subclass;
                // otherwise timeouts would map to NETWORK_ERROR.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
