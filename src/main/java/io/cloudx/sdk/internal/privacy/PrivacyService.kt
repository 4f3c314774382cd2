/*
 * Combines the TCF, US-privacy and GPP providers into one object by delegation. It adds resolve
 * methods that fall back to the TCF string when no GPP values are stored.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context

internal class PrivacyService(
    context: Context,
    tcfProvider: TCFProvider = TCFProvider.instance(context),
    usPrivacyProvider: USPrivacyProvider = USPrivacyProvider.instance(context),
    val gppProvider: GPPProvider = GPPProvider.instance(context),
) : TCFProvider by tcfProvider, USPrivacyProvider by usPrivacyProvider, GPPProvider by gppProvider {

    fun resolveGppSid(): List<Int>? =
        gppSid()
            ?: if (!tcString().isNullOrBlank()) listOf(2) else null

    /**
     * The fallback puts a fixed header before the TCF string, so it pairs with the one-ID list [2]
     * from resolveGppSid.
     */
    fun resolveGppString(): String? =
        gppString()
            ?: tcString().takeIf { !it.isNullOrBlank() }?.let { "DBABMA~$it" }

    fun resolveUsPrivacyString(): String? = usPrivacyString()
}
