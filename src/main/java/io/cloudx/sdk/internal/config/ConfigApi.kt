/*
 * Fetches the SDK configuration by posting a ConfigRequest as JSON to the init server with the app
 * key as bearer auth, and maps the outcome to a CXResult. A 200 response is parsed by
 * jsonToConfig. Other statuses and I/O exceptions become failures carrying a CloudXErrorCode,
 * while cancellation propagates.
 */
package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.standardCloudXNoContentHandler
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class ConfigApi(
    context: Context,
    private val httpClient: OkHttpClient = CloudXHttpClient.gzipInstance(context)
) {

    /**
     * This is a getter, so the URL is read from CXDebugConfig on each fetch rather than fixed at
     * construction.
     */
    private val baseUrl: String get() = CXDebugConfig.initServer.url

    suspend fun fetchConfig(appKey: String, configRequest: ConfigRequest): CXResult<Config> {
        // The request type is attached as a typed tag, which can be read back with
        // tag(CXRequestType::class.java).
        val httpRequest = Request.Builder()
            .url(baseUrl)
            .header("X-CloudX-Payload-Version", "2")
            .withBearerAuth(appKey)
            .tag(CXRequestType::class.java, CXRequestType.CONFIG)
            .post(configRequest.toJson().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        val noContentHandler = standardCloudXNoContentHandler()

        return withIOContext {
            try {
                // use closes the response and its body once the when produces a result, even if a
                // branch throws.
                httpClient.executeWithRetry(httpRequest, RetryStrategy.Constant(1), null).use { response ->
                    val responseBody = response.body?.string().orEmpty()
                    // The 429 branch comes before the 400..499 range, so rate limiting gets its
                    // own code. For example, 404 gives NETWORK_CLIENT_ERROR with "HTTP 404:
                    // <body>".
                    when (response.code) {
                        200 -> {
                            jsonToConfig(responseBody)
                        }

                        204 -> {
                            noContentHandler(response, responseBody)
                        }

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
                throw e // Cancellation is rethrown unchanged
            } catch (e: InterruptedIOException) {
                // SocketTimeoutException is a subclass of InterruptedIOException, and this catch
                // precedes the IOException one, so timeouts map to NETWORK_TIMEOUT.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                // Anything else thrown inside the block becomes INTERNAL_ERROR instead of escaping
                // to the caller.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
