/*
 * Builds the external-user-ID part of an ad request. Ids from ExternalIdsSource are checked
 * against a JSON array of blocked source names from BlockListSource, and the ones that pass are
 * nested as user.ext.eids. build calls isBlocked once for each id, so the raw block list is
 * fetched and parsed again for every id. A JSONException while building is logged and yields an
 * empty map.
 */
package com.amazon.device.ads

import analytics.EventLogger
import analytics.MetricsCollector
import androidx.annotation.VisibleForTesting
import events.EventSeverity
import events.EventType
import ids.ExternalUserId
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class ApsExternalUserIdPayload(
    private val externalIdsSource: ExternalIdsSource,
    private val blockListSource: BlockListSource
) {
    interface ExternalIdsSource {
        fun get(): List<ExternalUserId>?
    }

    interface BlockListSource {
        fun getRawBlockList(): String?
    }

    companion object {
        private const val ERROR_BUILD_PAYLOAD = "Failed to build external user IDs payload"
        private const val METRIC_FORWARDED_EVENT = "ForwardedUserExternalIdEvent"
    }

    fun build(): Map<String, Any> {
        val externalIds = externalIdsSource.get()
        // A null or empty id list returns before the block list is ever read.
        if (externalIds.isNullOrEmpty()) {
            return emptyMap()
        }

        return try {
            val eids = JSONArray()
            externalIds.forEach { externalId ->
                if (!isBlocked(externalId.source)) {
                    eids.put(externalId.toJson())
                }
            }

            // If every id is blocked, the result is an empty map rather than an empty eids array,
            // and no metric is recorded.
            if (eids.length() == 0) {
                emptyMap()
            } else {
                val userExtJson = JSONObject().put("eids", eids)
                val userJson = JSONObject().put("ext", userExtJson)
                // The metric value is the kept count as text; for example, three kept ids out of
                // five record "3".
                MetricsCollector.instance.record(METRIC_FORWARDED_EVENT, eids.length().toString(), null)
                mapOf("user" to userJson)
            }
        } catch (exception: JSONException) {
            EventLogger.logEvent(EventSeverity.ERROR, EventType.EXCEPTION, ERROR_BUILD_PAYLOAD, exception)
            emptyMap()
        }
    }

    /** Returns true when [source] appears in the raw JSON block list; a malformed list blocks nothing. */
    @VisibleForTesting
    internal fun isBlocked(source: String?): Boolean {
        if (source == null) {
            return false
        }

        // A missing block list blocks nothing, the same as a malformed one.
        val blockList = blockListSource.getRawBlockList() ?: return false

        return try {
            val array = JSONArray(blockList)
            (0 until array.length()).any { index -> array.optString(index) == source }
        } catch (exception: JSONException) {
            false
        }
    }
}
