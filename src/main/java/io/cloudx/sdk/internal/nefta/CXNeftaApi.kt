/*
 * Sends a Nefta initialization request as a JSON POST and turns the outcome into a CXResult. init
 * builds the request from the URL, headers and body, executes it through executeWithRetry inside
 * withIOContext, maps the status code to a success or a CloudXErrorCode failure, and passes 200
 * bodies to parseInitResponse. Every exception except cancellation becomes a failure instead of
 * propagating.
 */
package io.cloudx.sdk.internal.nefta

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
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

/**
 * Nefta API client.
 * Handles HTTP communication and maps responses to results.
 */
internal class CXNeftaApi(
    context: Context,
    private val url: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.instance(context),
) {
    /**
     * Initialize Nefta with configuration payload.
     * Makes a single attempt through the retry helper.
     */
    suspend fun init(
        requestBody: JSONObject,
        headers: Map<String, String>,
    ): CXResult<*> {
        val reqBuilder = Request.Builder()
            .url(url)

        // addHeader appends rather than replacing, and a Map holds each key once, so no header
        // name is added twice from here.
        headers.forEach { (key, value) ->
            reqBuilder.addHeader(key, value)
        }
        val request = reqBuilder
            .post(requestBody.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        val retry = RetryStrategy.Constant(1)

        return withIOContext {
            // Catch order matters: InterruptedIOException is an IOException subtype and must come
            // first, and cancellation must be rethrown before the general Exception branch
            // swallows it. A JSONException from parsing a 200 body lands in that last branch as
            // INTERNAL_ERROR.
            try {
                // use closes the response after the result is produced, so the body is read inside
                // it.
                return@withIOContext httpClient
                    .executeWithRetry(request, retry, null)
                    .use { response ->
                        val body = response.body?.string() ?: ""
                        // Branches are tried in order, so 429 must stay above 400..499 or it would
                        // be reported as a client error. For example, 404 gives
                        // NETWORK_CLIENT_ERROR with the message "HTTP 404: " plus the body. A null
                        // body is read as an empty string.
                        return@use when (response.code) {
                            200 -> {
                                // Success - parse nuid
                                parseInitResponse(body)
                            }

                            // A 204 yields a Unit success and a 200 yields CXNeftaInitResponse, so
                            // init returns CXResult<*> and callers must check which one arrived.
                            204 -> {
                                // Success - no nuid
                                Unit.toSuccess()
                            }

                            429 -> {
                                CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                            }

                            in 400..499 -> {
                                CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                                    "HTTP ${response.code}: $body",
                                )
                            }

                            in 500..599 -> {
                                CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                                    "HTTP ${response.code}: $body",
                                )
                            }

                            else -> {
                                CloudXErrorCode.NETWORK_ERROR.toFailure(
                                    "HTTP ${response.code}: $body",
                                )
                            }
                        }
                    }
            } catch (e: CancellationException) {
                // Preserve structured concurrency: rethrow cancellation.
                throw e
            } catch (e: InterruptedIOException) {
                // Timeouts surface as InterruptedIOException subtypes.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                // Other transport failures (connection reset, etc.)
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                // Unexpected errors
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
