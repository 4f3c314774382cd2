/*
 * Looks up the device's Google advertising ID and limit-ad-tracking flag and keeps the result in
 * memory. Callers get a shared instance through instance(context) and suspend on getAdvertisingId.
 * That call returns the cached value, or queries AdvertisingIdClient on the IO context, using the
 * anonymous ID when tracking is limited or the lookup fails.
 */
package io.cloudx.sdk.internal.advertisingid

import android.content.Context

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.withIOContext

import java.util.concurrent.CancellationException

/**
 * Provider for advertising identifier information.
 *
 * Responsible for retrieving and caching the device's advertising identifier
 * (Google Advertising ID) and limit ad tracking preference.
 */
internal class AdvertisingIdProvider(private val context: Context) {

    companion object {
        const val ANONYMOUS_ADVERTISING_ID = "00000000-0000-0000-0000-000000000000"

        private val singleton = ContextSingleton { context -> AdvertisingIdProvider(context) }

        fun instance(context: Context): AdvertisingIdProvider = singleton.get(context)
    }

    private val logger: CloudXLogger = CXLogger.forComponent("AdvertisingIdProvider")

    /**
     * Volatile so that a result written by one coroutine is seen by callers on other threads.
     */
    @Volatile
    private var cachedAdvertisingIdData: AdvertisingIdData? = null

    suspend fun getAdvertisingId(): AdvertisingIdData {
        cachedAdvertisingIdData?.let { return it }
        return withIOContext {
            val adIdInfo = try {
                AdvertisingIdClient.getAdvertisingIdInfo(context)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the caller is not turned into the fallback result by
                // the catch below.
                throw e
            } catch (e: Exception) {
                logger.w("Failed to get advertising ID", e)
                null
            }
            // A failed lookup counts as limited tracking, so it yields LAT true with the anonymous
            // ID.
            val isLat = adIdInfo?.isLimitAdTrackingEnabled ?: true
            // With limit ad tracking on, the real ID is replaced by the anonymous one
            val advertisingId = adIdInfo?.id
                ?.takeIf { !isLat } ?: ANONYMOUS_ADVERTISING_ID
            AdvertisingIdData(
                advertisingId, isLat
            )
        }.also {
            // Fallback results are cached too, so this instance never retries a lookup after a
            // failure.
            cachedAdvertisingIdData = it
            logger.i("Device IFA for test whitelisting: ${it.advertisingId} (LAT: ${it.isLimitAdTrackingEnabled})")
        }
    }
}
