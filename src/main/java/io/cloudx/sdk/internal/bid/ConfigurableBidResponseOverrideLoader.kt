package io.cloudx.sdk.internal.bid

import android.content.Context

/**
 * Default implementation that always returns null (no override).
 */
internal class ConfigurableBidResponseOverrideLoader(context: Context) : BidResponseOverrideLoader {
    
    /**
     * Always returns null, so callers always use the real bid response.
     */
    override suspend fun loadBidResponseOverride(): BidResponse? {
        // Default: no override
        return null
    }
}
