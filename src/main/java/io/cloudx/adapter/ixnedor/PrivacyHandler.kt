/*
 * Passes the host's manual GDPR consent and CCPA do-not-sell choices on to the Ixnedor SDK. Each
 * setting is applied only when it is non-null, inside its own try block. A failure in one is
 * logged and does not stop the other or reach the caller.
 */
package io.cloudx.adapter.ixnedor

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

@Keep
object PrivacyHandler : CloudXAdapterPrivacyHandler() {

    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val context = params.context
        val settings = params.settings
        val logger = params.logger
        logger.d(
            "updatePrivacySettings(" +
                    "manualHasUserConsent=${settings.manualHasUserConsent}, " +
                    "manualIsDoNotSell=${settings.manualIsDoNotSell}" +
                    ")"
        )

        // GDPR User Consent
        settings.manualHasUserConsent?.let { hasGDPRConsent ->
            try {
                // The consent is recorded with the current wall-clock time in milliseconds as its
                // timestamp.
                com.ixnedor.sdk.adsbase.IxnedorSDK.setUserConsent(
                    context,
                    "pas",
                    System.currentTimeMillis(),
                    hasGDPRConsent
                )
                logger.d("Ixnedor GDPR consent set: $hasGDPRConsent")
            } catch (e: Exception) {
                logger.e("Failed to set Ixnedor GDPR consent: ${e.message}")
            }
        }

        // CCPA Do Not Sell
        settings.manualIsDoNotSell?.let { isDoNotSell ->
            try {
                // The do-not-sell flag is written under the medCCPA key through the editor
                // obtained from getExtras.
                com.ixnedor.sdk.adsbase.IxnedorSDK.getExtras(context)
                    .edit()
                    .putBoolean("medCCPA", isDoNotSell)
                    .apply()
                logger.d("Ixnedor CCPA medCCPA set: $isDoNotSell")
            } catch (e: Exception) {
                logger.e("Failed to set Ixnedor CCPA status: ${e.message}")
            }
        }
    }
}
