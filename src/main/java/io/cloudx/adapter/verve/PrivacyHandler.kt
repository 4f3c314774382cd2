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
            userDataManager?.let { manager ->
                val gdprConsent = manager.getIABGDPRConsentString()

                // Denied consent always overwrites the stored string with "0". Granted consent
                // writes "1" only when the stored value is empty or "0", so any other existing
                // string is kept.
                if (!consent) {
                    manager.setIABGDPRConsentString("0")
                } else if (TextUtils.isEmpty(gdprConsent) || gdprConsent == "0") {
                    manager.setIABGDPRConsentString("1")
                }
            }
        }

        if (userDataManager != null) {
            val usPrivacy = userDataManager.getIABUSPrivacyString()
            // The US privacy string is set only when none is stored and do-not-sell is true. False
            // or null leaves it unset, and an existing value is never replaced.
            if (TextUtils.isEmpty(usPrivacy)) {
                if (settings.manualIsDoNotSell == true) {
                    userDataManager.setIABUSPrivacyString("1NYN")
                }
            }
        }

        logger.d("updatePrivacySettings(manualHasUserConsent=${settings.manualHasUserConsent}, manualIsDoNotSell=${settings.manualIsDoNotSell})")
    }
}
