/*
 * Tracks a Nefta session across app foreground and background changes and keeps it in the state
 * repository. A coroutine launched at construction collects lifecycle events: ON_START starts or
 * resumes a session, and ON_STOP stamps the last-active time. A start within 30 minutes of the
 * last activity only refreshes that timestamp. Otherwise the init call runs outside the lock, then
 * a new session id, nuid and zeroed ad opportunity counter are saved. Each read-modify-save of the
 * stored state runs under stateMutex, so the lifecycle collector and incrementAndSnapshotState
 * callers don't overwrite each other.
 */
package io.cloudx.sdk.internal.nefta

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.utcNowEpochMillis

import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Inactivity at or beyond this gap starts a new session: 1,800,000 ms.
 */
private val SESSION_TIMEOUT_MS = 30.minutes.inWholeMilliseconds

// Emits the process-wide lifecycle events; the observer is registered on the main thread.
private fun processLifecycleEvents(): Flow<Lifecycle.Event> = callbackFlow {
    val lifecycle = ProcessLifecycleOwner.get().lifecycle
    val obs = LifecycleEventObserver { _, event -> trySend(event) }
    // Adding the observer replays events up to the current state, so an app already in the
    // foreground gets ON_START at once.
    lifecycle.addObserver(obs)
    awaitClose { lifecycle.removeObserver(obs) }
}.buffer(Channel.BUFFERED).flowOn(Dispatchers.Main.immediate)

internal class CXNeftaService(

    private val stateRepo: CXNeftaStateRepository,
    private val requestProvider: CXNeftaRequestProvider,
    private val api: CXNeftaApi,

    scope: CoroutineScope = ThreadUtils.createIOScope("CXNeftaService"),
    appLifecycleEvents: Flow<Lifecycle.Event> = processLifecycleEvents(),
    private val clock: () -> Long = ::utcNowEpochMillis,
) {
    private val logger = CXLogger.forComponent("CXNeftaService")

    private val stateMutex = Mutex()

    private val job = scope.launch {
        appLifecycleEvents.collect { event ->
            when (event) {
                Lifecycle.Event.ON_START -> startOrResumeSession()
                Lifecycle.Event.ON_STOP  -> recordLastActive()
                else                     -> Unit
            }
        }
    }

    // Returns null when the call fails or the response carries no non-empty nuid.
    private suspend fun initNeftaSession(nuid: String, sessionId: Int): String? {
        val headers = requestProvider.buildHeaders(nuid)
        val request = requestProvider.buildInitRequest(nuid, sessionId)
        val result = api.init(request, headers)
        if (result is CXResult.Failure) {
            logger.w("Nefta init failed: ${result.error.formattedMessage}")
        }
        // A 204 or a 200 without a nuid gives none, so the stored nuid is kept.
        return (result.successOrNull() as? CXNeftaInitResponse)?.nuid?.takeIf { it.isNotEmpty() }
    }

    @VisibleForTesting
    internal suspend fun recordLastActive() {
        stateMutex.withLock {
            stateRepo.save(stateRepo.state.copy(lastActiveTimestamp = clock()))
        }
    }

    @VisibleForTesting
    internal suspend fun startOrResumeSession() {
        val now = clock()
        // The lock covers only the resume decision; the network call below runs after it is
        // released.
        val snap: NeftaState = stateMutex.withLock {
            val stored = stateRepo.state
            val inactive = now - stored.lastActiveTimestamp
            val isNewLaunch = stored.lastActiveTimestamp == 0L
            // A zero timestamp means no activity was ever recorded. For example, last active
            // 1,000,000 and now 2,900,000 gives 1,900,000 ≥ 1,800,000, so a new session starts.
            if (isNewLaunch || inactive >= SESSION_TIMEOUT_MS) return@withLock stored
            logger.d("Session resumed (inactive ${inactive / 1000}s, within timeout)")
            stateRepo.save(stored.copy(lastActiveTimestamp = now))
            // This non-local return leaves startOrResumeSession entirely, after withLock releases
            // the lock.
            return
        }
        // A first launch gets session 0; otherwise the id moves up by one, for example 4 to 5.
        val sessionId = if (snap.lastActiveTimestamp == 0L) 0 else snap.sessionId + 1
        val nuid = initNeftaSession(snap.nuid, sessionId) ?: snap.nuid
        // Copies the current stored state rather than snap, so fields changed during the init call
        // are kept, apart from those set here.
        stateMutex.withLock {
            stateRepo.save(
                stateRepo.state.copy(
                    nuid = nuid,
                    sessionId = sessionId,
                    sessionStartTimestamp = now,
                    lastActiveTimestamp = now,
                    adOpportunityId = 0,
                )
            )
        }
        logger.d("New session started: sessionId=$sessionId, nuid=$nuid")
    }

    // Stops lifecycle collection and cancels the repository; the scope passed in stays active.
    fun cancel() {
        job.cancel()
        stateRepo.cancel()
    }

    // Read without the mutex, so it may miss a save in progress.
    val state: NeftaState get() = stateRepo.state

    // Returns the state after the increment: a stored id of 3 is saved and returned as 4.
    suspend fun incrementAndSnapshotState(): NeftaState = stateMutex.withLock {
        val updated = stateRepo.state.copy(adOpportunityId = stateRepo.state.adOpportunityId + 1)
        stateRepo.save(updated)
        updated
    }
}
