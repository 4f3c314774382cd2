package io.cloudx.sdk.internal.privacy

/**
 * Resolves the effective IAB US-Privacy do-not-sell setting from the raw USP string.
 * Returns `true` for 'Y'/'y' at index 2 (user requested no sale), `false` for 'N'/'n'
 * (user consented to sale), or `null` otherwise.
 */
internal fun resolveIabUsPrivacyDoNotSell(usPrivacyProvider: USPrivacyProvider): Boolean? {
    val uspString = usPrivacyProvider.usPrivacyString()
    // Index 2 must exist. For example, "1YN-" has 'N' at index 2 and yields false.
    if (uspString.isNullOrBlank() || uspString.length < 3) return null
    return when (uspString[2]) {
        'Y', 'y' -> true
        'N', 'n' -> false
        else -> null
    }
}

/**
 * Resolves the effective IAB GDPR consent state from raw IAB strings.
 * Returns `true` when user granted GPP/TCF GDPR consent, `false` when
 * vendor/purpose consent was denied, or `null` when no usable IAB string is available.
 *
 * Prefers GPP section 2 (EU_TCF) when present; falls back to raw IAB TCF string.
 * In both paths, [GppConsent.requiresPiiRemoval] returning `true` implies consent denied.
 */
internal fun resolveIabGdprConsent(
    tcfProvider: TCFProvider,
    gppProvider: GPPProvider,
): Boolean? {
    val gppSids = gppProvider.gppSid()
    // 2 is the EU TCF section ID. A decoded GPP section takes precedence over the raw TC string.
    if (gppSids?.contains(2) == true) {
        val decoded = gppProvider.decodeGpp(GppTarget.EU_TCF)
        if (decoded != null) return !decoded.requiresPiiRemoval()
    }
    // The raw TC string is used only when gdprApplies is exactly true; null or false falls through
    // to null.
    if (tcfProvider.gdprApplies() == true) {
        val raw = tcfProvider.tcString()
        if (!raw.isNullOrBlank()) {
            val decoded = gppProvider.decodeTcString(raw)
            if (decoded != null) return !decoded.requiresPiiRemoval()
        }
    }
    return null
}
