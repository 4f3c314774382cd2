/*
 * Holds the level, substring filters and optional time and count limits for remote log collection.
 */
package io.cloudx.sdk.internal.remotelog

import io.cloudx.sdk.CloudXLogLevel

internal data class RemoteLogConfig(
    val minLevel: CloudXLogLevel,
    val messageFilters: List<String> = emptyList(),
    val durationSeconds: Long? = null,
    val maxEntries: Int? = null,
)
