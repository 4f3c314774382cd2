package io.cloudx.sdk.internal.privacy

/**
 * Process-wide manual privacy overrides set by the app.
 */
internal object ManualPrivacyState {
    /** GDPR consent override. `null` = not set. */
    @Volatile var hasUserConsent: Boolean? = null
        set(value) {
            field = value
            // Runs on every assignment, even when the value is unchanged.
            onChanged?.invoke()
        }

    /** US-Privacy "do not sell" override. `null` = not set. */
    @Volatile var isDoNotSell: Boolean? = null
        set(value) {
            field = value
            onChanged?.invoke()
        }

    /** Invoked after the consent or do-not-sell value changes. */
    @Volatile var onChanged: (() -> Unit)? = null

    fun clear() {
        // Clearing the callback first keeps the two resets below from invoking it.
        onChanged = null
        hasUserConsent = null
        isDoNotSell = null
    }
}
