/*
 * Fetches the Play services App Set ID and caches it after the first lookup. fetchAppSetId turns
 * the Task callbacks into one suspend call. Success, failure and cancel listeners each resume the
 * coroutine, with an ID or with null. getAppSetId runs that fetch on the IO context and stores the
 * result. Only developer-scoped, non-blank IDs are kept. Any other outcome, including an error, is
 * cached as null.
 */
package io.cloudx.sdk.internal.appsetid

import android.content.Context
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal class AppSetIdProvider(
    private val context: Context
) {

    private val logger: CloudXLogger = CXLogger.forComponent("AppSetIdProvider")

    @Volatile
    private var cachedAppSetId: String? = null

    @Volatile
    private var fetched: Boolean = false

    private suspend fun fetchAppSetId(): String? = suspendCancellableCoroutine { cont ->
        val appSetClient = AppSet.getClient(context)
        val task = appSetClient.appSetIdInfo

        task.addOnSuccessListener { info ->
            // Only the developer-scoped App Set ID is provided
            val appSetId = if (info.scope == AppSetIdInfo.SCOPE_DEVELOPER) {
                info.id?.takeIf { it.isNotBlank() }
            } else {
                null
            }
            // The isActive check skips resuming a continuation that was already cancelled or
            // resumed.
            if (cont.isActive) {
                cont.resume(appSetId)
            }
        }
        task.addOnFailureListener { exception ->
            logger.w("App Set ID request failed", exception)
            if (cont.isActive) cont.resume(null)
        }
        // Without this listener a cancelled Task would leave the caller suspended indefinitely.
        task.addOnCanceledListener {
            if (cont.isActive) cont.resume(null)
        }
    }

    suspend fun getAppSetId(): String? {
        // Return cached value if already fetched
        if (fetched) return cachedAppSetId

        return withIOContext {
            val appSetId = try {
                fetchAppSetId()
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not logged and cached as a missing
                // ID.
                throw e
            } catch (e: Exception) {
                logger.w("Failed to get App Set ID", e)
                null
            }

            // Set before fetched so that the unsynchronized fast path never reads a flag ahead of
            // its value.
            cachedAppSetId = appSetId
            fetched = true
            appSetId
        }
    }

    companion object {
        /**
         * The constructor reference serves as the factory that the singleton calls with a Context.
         */
        private val singleton = ContextSingleton(::AppSetIdProvider)

        fun instance(context: Context): AppSetIdProvider {
            return singleton.get(context)
        }
    }
}
