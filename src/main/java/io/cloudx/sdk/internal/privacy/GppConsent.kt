package io.cloudx.sdk.internal.privacy

/**
 * Decoded GPP / TCF v2 / US Privacy consent state used by the SDK to decide whether
 * to attach PII to the outgoing bid request.
 */
internal data class GppConsent(
    /** IAB US sale opt-out. 1 = user opted out of sale. */
    val saleOptOut: Int? = null,
    /** IAB US sharing opt-out. 1 = user opted out. */
    val sharingOptOut: Int? = null,
    /** GDPR purpose 1 consent. */
    val purpose1: Boolean? = null,
    /** GDPR purpose 2 consent. */
    val purpose2: Boolean? = null,
    /** GDPR vendor consent for the configured vendor ID. */
    val vendorConsent: Boolean? = null,
) {
    /**
     * Returns `true` when any opt-out or denied GDPR flag is set, or when neither a GDPR
     * signal nor a sale signal is present.
     */
    fun requiresPiiRemoval(): Boolean {
        // US opt-out signals
        if (saleOptOut == 1) return true
        if (sharingOptOut == 1) return true

        // GDPR consent guards
        if (purpose1 == false || purpose2 == false || vendorConsent == false) return true

        // No GDPR flags and no sale signal: consent cannot be proven.
        if (purpose1 == null && purpose2 == null && vendorConsent == null && saleOptOut == null) {
            // This still returns true when only sharingOptOut is known, e.g.
            // GppConsent(sharingOptOut = 0), because that flag alone does not prove consent.
            return true
        }

        // Reached only with no denial and at least one GDPR flag or saleOptOut set, e.g.
        // saleOptOut = 0.
        return false
    }
}
