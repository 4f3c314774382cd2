/*
 * Pushes the host's manual privacy choices into HyBid's user data manager, then logs the values it
 * received. Nothing is written when HyBid returns no manager or when a setting is null.
 */
package io.cloudx.adapter.verve

import android.text.TextUtils

import androidx.annotation.Keep

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

import net.pubnative.lite.sdk.HyBid

@Keep
object PrivacyHandler : CloudXAdapterPrivacyHandler() {
    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val settings = params.settings
        val logger = params.logger

        val userDataManager = HyBid.getUserDataManager()
        settings.manualHasUserConsent?.let { consent ->
            userDataManager?.let { um ->
                val gdpr = um.getIABGDPRConsentString()

                // Denied consent always overwrites the stored string with "0". Granted consent
                // writes "1" only when the stored value is empty or "0", so any other existing
                // string is kept.
                if (!consent) {
                    um.setIABGDPRConsentString("0")
                } else if (TextUtils.isEmpty(gdpr) || gdpr == "0") {
                    um.setIABGDPRConsentString("1")
                }
            }
        }

        if (userDataManager != null) {
            val us = userDataManager.getIABUSPrivacyString()
            // The US privacy string is set only when none is stored and do-not-sell is true. False
            // or null leaves it unset, and an existing value is never replaced.
            if (TextUtils.isEmpty(us)) {
                if (settings.manualIsDoNotSell == true) {
                    userDataManager.setIABUSPrivacyString("1NYN")
                }
            }
        }

        logger.d("updatePrivacySettings(manualHasUserConsent=${settings.manualHasUserConsent}, manualIsDoNotSell=${settings.manualIsDoNotSell})")
    }
}
