/*
 * Combines last-error state, CloudXDestroyable and CloudXAd with a suspending load returning
 * CXResult.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.internal.util.CXResult

internal interface CXAdapterWrapper : LastErrorEvent, CloudXDestroyable, CloudXAd {
    suspend fun load(): CXResult<Unit>
}
