/*
 * Holds the player's Nefta identity and session counters in a data class, and keeps one copy of it
 * in a repository backed by a private preferences file. The repository reads all five fields from
 * preferences once, at construction, and then serves reads from memory. save replaces the
 * in-memory value at once and queues the disk write on the IO scope, so a read right after save
 * already sees the new value. After cancel, saves still update memory, but their writes are not
 * launched.
 */
package io.cloudx.sdk.internal.nefta

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The player's Nefta identity and session; a zero [lastActiveTimestamp] means no session yet. */
internal data class NeftaState(
    val nuid: String = "",
    val sessionId: Int = 0,
    val sessionStartTimestamp: Long = 0L,
    val lastActiveTimestamp: Long = 0L,
    val adOpportunityId: Int = 0,
)

/** Keeps [NeftaState] in memory and in the app's preferences; writes go to disk off the caller's thread. */
internal class CXNeftaStateRepository(
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("CXNeftaStateRepository"),
) {
    /**
     * Volatile, so a save on one thread is seen by readers on other threads. Missing keys load as
     * the same defaults NeftaState uses, so a fresh install starts with no session.
     */
    @Volatile
    var state: NeftaState = NeftaState(
        nuid = prefs.getString(KEY_NUID, "").orEmpty(),
        sessionId = prefs.getInt(KEY_SESSION_ID, 0),
        sessionStartTimestamp = prefs.getLong(KEY_SESSION_START, 0L),
        lastActiveTimestamp = prefs.getLong(KEY_LAST_ACTIVE, 0L),
        adOpportunityId = prefs.getInt(KEY_AD_OPPORTUNITY, 0),
    )
        private set

    fun save(state: NeftaState) {
        this.state = state
        scope.launch {
            prefs.edit().putString(KEY_NUID, state.nuid).putInt(KEY_SESSION_ID, state.sessionId)
                .putLong(KEY_SESSION_START, state.sessionStartTimestamp).putLong(KEY_LAST_ACTIVE, state.lastActiveTimestamp)
                .putInt(KEY_AD_OPPORTUNITY, state.adOpportunityId).apply()
        }
    }

    fun cancel() = scope.cancel()

    companion object {
        private const val KEY_NUID = "nuid"
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_SESSION_START = "session_start"
        private const val KEY_LAST_ACTIVE = "last_active"
        private const val KEY_AD_OPPORTUNITY = "ad_opportunity_id"

        // The preferences file name decides where the state persists, so a different name would
        // start every install from empty state.
        fun create(context: Context) =
            CXNeftaStateRepository(context.getSharedPreferences("cloudx_nefta_state", Context.MODE_PRIVATE))
    }
}
