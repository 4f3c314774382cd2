/*
 * Sends an arbiter request to one endpoint and turns the HTTP outcome into a CXResult. runArbiter
 * builds an authenticated JSON POST tagged as an arbiter request. It runs the call inside
 * withIOContext, passing RetryStrategy.None and the optional timeout. It then maps the status code
 * either to a parsed ArbiterResponse or to a CloudXErrorCode failure, and transport exceptions
 * also become failures, except cancellation.
 */
package io.cloudx.sdk.internal.arbiter

import android.content.Context
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CXRequestType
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

internal class ArbiterApi(
    context: Context,
    private val endpointUrl: String,
    private val timeoutMs: Long?,
    private val httpClient: OkHttpClient = CloudXHttpClient.gzipInstance(context),
) {
    suspend fun runArbiter(appKey: String, requestJson: JSONObject): CXResult<ArbiterResponse> {
        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .post(requestJson.toString().toRequestBody(JSON_MEDIA_TYPE))
            .tag(CXRequestType::class.java, CXRequestType.ARBITER)
            .build()

        return withIOContext {
            try {
                // use closes the response after the body is read, and a missing body is read as an
                // empty string.
                httpClient.executeWithRetry(request, RetryStrategy.None, timeoutMs).use { response ->
                    val body = response.body?.string().orEmpty()

                    // The first matching branch wins, so 429 must stay above the 400..499 range to
                    // get its own error code.
                    when (response.code) {
                        200 -> jsonToArbiterResponse(body)
                        // 204 means no winner, giving platform NONE, a null bid id and no extras.
                        204 -> ArbiterResponse(CloudXArbiterPlatform.NONE, null, emptyMap()).toSuccess()
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}: $body")
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}: $body")
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}: $body")
                    }
                }
            } catch (exception: CancellationException) {
                // Rethrown so that coroutine cancellation keeps propagating instead of being
                // caught below as a generic failure.
                throw exception
            } catch (exception: InterruptedIOException) {
                // This catch must come before the IOException catch because InterruptedIOException
                // is a subclass, and socket timeouts land here.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(exception.message, exception)
            } catch (exception: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(exception.message, exception)
            } catch (exception: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(exception.message, exception)
            }
        }
    }
}
