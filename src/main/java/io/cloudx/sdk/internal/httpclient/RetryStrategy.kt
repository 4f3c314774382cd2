package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.withIOContext

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit

import kotlin.math.pow
import kotlin.random.Random

import kotlinx.coroutines.delay

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

private val logger = CXLogger.forComponent("HttpRetry")

/**
 * Maximum value for Retry-After header (30 seconds).
 */
private const val MAX_RETRY_AFTER_MS = 30_000L

/**
 * Divisor for calculating exponential backoff jitter.
 * Jitter is limited to (cappedDelay / EXPONENTIAL_JITTER_DIVISOR) to avoid extreme delays.
 * 10 means jitter is 0-10% of the capped delay.
 */
private const val EXPONENTIAL_JITTER_DIVISOR = 10

/**
 * Executes an HTTP request with retry behavior.
 * All network I/O is performed on [Dispatchers.IO].
 *
 * @param request The HTTP request to execute
 * @param retry Retry strategy configuration (defaults to [RetryStrategy.None])
 * @param timeoutMs Optional call timeout in milliseconds for this request.
 *   When non-null, it is applied as the timeout of this call.
 * @return Response if request succeeds with 2xx status (or non-retryable status)
 * @throws IOException if all retries are exhausted or non-retryable error occurs
 */
suspend fun OkHttpClient.executeWithRetry(
    request: Request,
    retry: RetryStrategy = RetryStrategy.None,
    timeoutMs: Long? = null
): Response = withIOContext {
    var lastException: IOException? = null

    // With maxAttempts 3 the attempts are 0, 1 and 2. Only attempts before the last can wait and
    // retry.
    for (attempt in 0 until retry.maxAttempts) {
        // On the last attempt a retryable status is returned to the caller as a normal response
        // instead of being retried or thrown.
        val isLastAttempt = attempt == retry.maxAttempts - 1

        try {
            val response = executeCall(request, timeoutMs)

            // Check if we should retry based on status code
            if (shouldRetry(response.code) && !isLastAttempt) {
                // Retry-After is read only for retryable statuses. A null result makes
                // calculateDelay fall back to the strategy delay.
                val retryAfterMs = parseRetryAfter(response)

                // Close body to avoid resource leaks before retrying
                response.close()

                // The status code is passed only for the log line.
                delayBeforeRetry(retry, attempt, response.code, retryAfterMs)
                continue
            }

            // Success or non-retryable status
            return@withIOContext response
        } catch (e: InterruptedIOException) {
            // Interrupted calls propagate immediately without retry.
            // Note: this also catches SocketTimeoutException (read/connect timeouts).
            throw e
        } catch (e: IOException) {
            // Kept so the loop can rethrow the final network failure once attempts run out.
            lastException = e

            // Don't retry on last attempt
            if (isLastAttempt) {
                // Skips the pointless wait after the final failure.
                break
            }

            // Network errors have no Retry-After, so the strategy delay always applies here.
            delayBeforeRetry(retry, attempt)
        }
    }

    // Log retry exhaustion for debugging
    if (retry.maxAttempts > 1) {
        // This point is reached only after an IOException on the last attempt, because a status
        // response on that attempt is returned above.
        logger.w("Request failed after ${retry.maxAttempts} attempts")
    }

    // All retries exhausted - throw the last exception
    throw lastException!!
}

/**
 * Creates an OkHttp call and executes it, applying [timeoutMs] if non-null.
 * Must be called on Dispatchers.IO (execute() is blocking I/O).
 */
private fun OkHttpClient.executeCall(request: Request, timeoutMs: Long?): Response {
    val call = newCall(request)
    if (timeoutMs != null) {
        // This limits each attempt separately, not the whole retry sequence. When it expires
        // OkHttp throws InterruptedIOException, which is rethrown above without a retry.
        call.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS)
    }
    return call.execute()
}

/**
 * Waits before the next retry attempt.
 *
 * @param retry The retry strategy (for delay parameters)
 * @param attempt Zero-based attempt index (0 = first attempt, 1 = first retry, etc.)
 * @param responseCode HTTP response code that triggered retry, or null for IOException
 * @param retryAfterMs Retry delay from Retry-After header in milliseconds, or null
 */
private suspend fun delayBeforeRetry(
    retry: RetryStrategy,
    attempt: Int,
    responseCode: Int? = null,
    retryAfterMs: Long? = null
) {
    val delayMs = calculateDelay(retry, attempt, retryAfterMs)

    val reason = responseCode?.let { "HTTP $it" } ?: "error"
    // The attempt index is zero-based and names the attempt that just failed. After attempt 0 of 3
    // fails, the log reads "Attempt 2/3".
    logger.d("Attempt ${attempt + 2}/${retry.maxAttempts} after $reason, waiting ${delayMs}ms")

    delay(delayMs)
}

/**
 * Calculates the delay before the next retry attempt.
 *
 * Logic:
 * - If Retry-After header specified, use it (server-specified delay)
 * - If no strategy configured, return 0 (no retries)
 * - Otherwise use strategy-based calculation (Constant/Exponential)
 *
 * Strategy-based delays include randomization/jitter to avoid thundering herd.
 *
 * @param retry The retry strategy configuration
 * @param attempt Zero-based attempt index (0 = first attempt, 1 = first retry, etc.)
 * @param retryAfterMs Retry delay from Retry-After header in milliseconds, or null
 * @return Delay in milliseconds before next retry
 */
private fun calculateDelay(retry: RetryStrategy, attempt: Int, retryAfterMs: Long?): Long {
    // Priority 1: Use Retry-After header if specified (overrides configured strategy)
    if (retryAfterMs != null) {
        // The server value is used as is, with no jitter, and was already capped at 30 s by
        // parseRetryAfter.
        return retryAfterMs
    }

    // Priority 2: Strategy-based calculation
    return when (retry) {
        is RetryStrategy.Constant -> {
            val jitter = if (retry.randomizationMs > 0) {
                // nextLong(n) returns 0 to n-1 and needs n > 0, hence the guard. With delay 1000
                // and randomization 200 the wait is 1000 to 1199 ms.
                Random.nextLong(retry.randomizationMs)
            } else {
                0L
            }
            retry.delayMs + jitter
        }

        is RetryStrategy.Exponential -> {
            // Exponential backoff: baseDelayMs * 2^attempt, capped at maxDelayMs
            val exponentialDelay = retry.baseDelayMs * 2.0.pow(attempt.toDouble()).toLong()
            // The cap is applied after doubling. With base 500, attempt 3 gives 4000 ms, then the
            // result is limited to maxDelayMs.
            val cappedDelay = minOf(exponentialDelay, retry.maxDelayMs)

            // Add jitter: 0-10% of the capped delay to avoid thundering herd
            val jitterMs = Random.nextLong(cappedDelay / EXPONENTIAL_JITTER_DIVISOR + 1)

            // With a capped delay of 4000 the jitter is 0 to 400, so the wait is 4000 to 4400 ms.
            // The +1 keeps the random bound positive when the capped delay is below 10, and a
            // capped delay of 0 gets no jitter.
            cappedDelay + jitterMs
        }

        // No retry configured
        is RetryStrategy.None -> 0L
    }
}

/**
 * Determines if the request should be retried based on the HTTP status code.
 *
 * ## Retryable status codes:
 * - 5xx Server Errors (500-599): Temporary server issues like downtime, overload, bugs
 * - 429 Too Many Requests: Rate limiting
 * - 408 Request Timeout: Server-side timeout, but request may succeed on new connection
 *
 * ## Non-retryable status codes:
 * - 4xx Client Errors (except 408, 429): Indicate client-side issues that will persist
 * - 3xx Redirects: Not handled here (OkHttp follows redirects automatically)
 * - 2xx Success: Request succeeded, no need to retry
 *
 * @param statusCode HTTP status code
 * @return true if the request should be retried, false otherwise
 */
private fun shouldRetry(statusCode: Int): Boolean = when (statusCode) {
    // Server errors - temporary issues that may resolve on retry
    in 500..599 -> true

    // Rate limiting - server explicitly asking to slow down (may include Retry-After header)
    429 -> true

    // Request timeout - server-side timeout, retry may succeed
    408 -> true

    // All other client errors (400, 401, 403, 404, 405, etc.) - persistent issues
    // 3xx redirects are handled by OkHttp automatically
    else -> false
}

/**
 * Parses the Retry-After header from HTTP response.
 *
 * The Retry-After header can contain:
 * - A number of seconds (e.g., "120")
 * - An HTTP date (e.g., "Fri, 31 Dec 1999 23:59:59 GMT")
 *
 * Only the integer-seconds format is supported; HTTP date parsing is not
 * implemented. Invalid or HTTP date values are ignored.
 * The resulting delay is capped at [MAX_RETRY_AFTER_MS].
 *
 * @param response HTTP response
 * @return Delay in milliseconds, or null if header is missing/invalid
 */
private fun parseRetryAfter(response: Response): Long? {
    // A missing header means the strategy delay is used.
    val retryAfter = response.header("Retry-After") ?: return null

    // Try to parse as integer seconds (most common format)
    val seconds = retryAfter.toLongOrNull()
    // "120" becomes 120000 ms and is cut to 30000. Non-integer text such as "1.5", or an HTTP
    // date, gives null.
    val delayMs = seconds?.let {
        (it * 1000).coerceAtMost(MAX_RETRY_AFTER_MS)
    }

    if (delayMs != null) {
        logger.d("Using Retry-After header: ${retryAfter}s")
    } else {
        logger.d("Ignoring unparseable Retry-After: $retryAfter")
    }

    // If parsing fails (null), the strategy-based delay is used instead
    return delayMs
}

/** How often a request is tried ([maxAttempts] counts the first try) and how long to wait between tries. */
sealed class RetryStrategy(val maxAttempts: Int) {
    object None : RetryStrategy(1)

    class Constant(maxAttempts: Int, val delayMs: Long = 1000L, val randomizationMs: Long = 0L) : RetryStrategy(maxAttempts)

    class Exponential(maxAttempts: Int, val baseDelayMs: Long = 500L, val maxDelayMs: Long = 30_000L) : RetryStrategy(maxAttempts)
}
