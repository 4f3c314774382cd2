/*
 * Pairs a bid request JSON body with a legacy tracker snapshot.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.tracker.LegacyTrackerSnapshot

internal data class BidRequestPayload(
    val bodyJson: String,
    val legacySnapshot: LegacyTrackerSnapshot,
)
