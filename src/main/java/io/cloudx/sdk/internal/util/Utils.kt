package io.cloudx.sdk.internal.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import io.cloudx.sdk.CloudXLogger
import java.util.UUID

internal fun randomUUID(): String = UUID.randomUUID().toString()

internal fun utcNowEpochMillis(): Long = System.currentTimeMillis()

internal fun Boolean.toInt(): Int = if (this) 1 else 0

/** The default shared preferences, where consent management platforms write the IAB keys. */
@Suppress("DEPRECATION")
internal fun createIabSharedPreferences(context: Context): SharedPreferences =
    PreferenceManager.getDefaultSharedPreferences(context.applicationContext)

/** Logs a call made after destroy() and returns [isDestroyed], so callers can `if (guardDestroyed(...)) return`. */
internal fun guardDestroyed(isDestroyed: Boolean, logger: CloudXLogger, method: String): Boolean {
    if (isDestroyed) logger.w("$method() called after destroy(); ignored")
    return isDestroyed
}
