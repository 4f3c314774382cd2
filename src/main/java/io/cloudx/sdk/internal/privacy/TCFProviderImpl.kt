/*
 * Reads the IAB TCF consent keys from the preferences that createIabSharedPreferences returns, and
 * turns unset, blank or wrongly typed values into null.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/** Reads the IAB TCF v2 keys a CMP writes: the TC string and gdprApplies (an Int 0/1). */
internal class TCFProviderImpl(private val prefs: SharedPreferences) : TCFProvider {

    override fun tcString(): String? = runCatching { prefs.getString(KEY_TC_STRING, null) }.getOrNull()?.takeIf { it.isNotBlank() }

    /**
     * A missing key reads as -1, and a value stored under another type throws, which getOrDefault
     * also maps to -1. Any value other than 1 or 0 gives null.
     */
    override fun gdprApplies(): Boolean? = when (runCatching { prefs.getInt(KEY_GDPR_APPLIES, -1) }.getOrDefault(-1)) {
        1 -> true
        0 -> false
        else -> null
    }

    companion object {
        private const val KEY_TC_STRING = "IABTCF_TCString"
        private const val KEY_GDPR_APPLIES = "IABTCF_gdprApplies"

        fun create(context: Context): TCFProviderImpl = TCFProviderImpl(createIabSharedPreferences(context))
    }
}
