package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.internal.util.CXResult

/**
 * API interface for sending ILRD events to the backend.
 */
internal interface IlrdTrackerApi {
    /**
     * A Failure is only logged by the caller.
     */
    suspend fun send(payloadJson: String): CXResult<Unit>
}
