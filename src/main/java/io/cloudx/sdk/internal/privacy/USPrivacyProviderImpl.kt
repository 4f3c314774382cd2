/*
 * Exposes the CCPA string from the IAB preferences, giving null for a missing, blank or non-string
 * value.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/** Reads the IAB CCPA string (`IABUSPrivacy_String`), e.g. "1YNN". */
internal class USPrivacyProviderImpl(private val prefs: SharedPreferences) : USPrivacyProvider {

    /**
     * runCatching covers a value stored under another type, which getString would throw on.
     */
    override fun usPrivacyString(): String? =
        runCatching { prefs.getString(KEY_US_PRIVACY, null) }.getOrNull()?.takeIf { it.isNotBlank() }

    companion object {
        private const val KEY_US_PRIVACY = "IABUSPrivacy_String"

        fun create(context: Context): USPrivacyProviderImpl = USPrivacyProviderImpl(createIabSharedPreferences(context))
    }
}
