/*
 * Sends a JSON payload as an authenticated POST on the IO context and turns the outcome into a
 * CXResult rather than a thrown error. The app key goes on as a bearer token, and executeWithRetry
 * runs the call with an exponential strategy capped at three attempts. The response is closed by
 * use. Status codes map to success or a NETWORK_* code, and exceptions map to timeout, network or
 * internal failures, except cancellation, which is rethrown.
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
 * Wrapper for remote-log HTTP requests.
 *
 * Handles bearer-token auth and bridges HTTP responses into [CXResult].
 */
internal class RemoteLogTelemetryApi(
    context: Context,
    private val appKey: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.gzipInstance(context)
) {

    /**
     * POST a JSON payload to the configured remote telemetry URL.
     *
     * @param endpointUrl Destination URL.
     * @param payload JSON payload to send.
     * @return [CXResult.Success] on successful acknowledgement or [CXResult.Failure] otherwise.
     */
    suspend fun post(endpointUrl: String, payload: JSONObject): CXResult<Unit> {
        // endpointUrl must be a valid http(s) URL: this builder runs outside the try, so an
        // IllegalArgumentException from url() leaves post unhandled.
        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        return withIOContext {
            try {
                httpClient.executeWithRetry(
                    request,
                    RetryStrategy.Exponential(maxAttempts = 3),
                    null
                ).use { response ->
                    val bodyString = response.body?.string().orEmpty()
                    // The body is read before branching so that failure messages can include it.
                    // 429 must come before the 400..499 range because when takes the first match;
                    // otherwise 429 would become NETWORK_CLIENT_ERROR.
                    when (response.code) {
                        200 -> Unit.toSuccess()
                        204 -> Unit.toSuccess()
                        // Unlike other 4xx codes, no message or body is attached here.
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                            "HTTP ${response.code}: $bodyString"
                        )
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                            "HTTP ${response.code}: $bodyString"
                        )
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                            "HTTP ${response.code}: $bodyString"
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates; the catch-all below would
                // otherwise turn it into INTERNAL_ERROR.
                throw e
            } catch (e: InterruptedIOException) {
                // Must precede IOException, its supertype; socket timeouts are
                // InterruptedIOException subclasses and so become NETWORK_TIMEOUT.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
