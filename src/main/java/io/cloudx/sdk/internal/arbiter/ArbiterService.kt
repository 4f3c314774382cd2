/*
 * Builds an arbiter request from the caller's id and configuration, then sends it with the app key
 * through the API. A successful response is mapped into a result tagged with the caller's id.
 * Failures pass through unchanged.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.internal.CXArbiterResult
import io.cloudx.sdk.internal.util.CXResult

internal class ArbiterService(
    private val appKey: String,
    private val api: ArbiterApi,
    private val requestProvider: ArbiterRequestProvider,
) {
    suspend fun runArbiter(
        id: String,
        configuration: CloudXArbiterConfiguration,
    ): CXResult<CXArbiterResult> {
        val request = requestProvider.create(
            id = id,
            configuration = configuration,
        )

        // A failure goes back as is, so the caller chooses any fallback. On success, the platform,
        // bid id and extras come from the response, but the id is the one passed in.
        return when (val result = api.runArbiter(
            appKey = appKey,
            requestJson = request,
        )) {
            is CXResult.Success -> {
                val response = result.value
                CXResult.Success(
                    CXArbiterResult(
                        id,
                        response.platform,
                        response.bidId,
                        response.extras,
                    )
                )
            }
            is CXResult.Failure -> result
        }
    }
}
