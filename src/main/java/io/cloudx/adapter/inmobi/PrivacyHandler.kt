/*
 * Forwards the app's manual GDPR consent and do-not-sell choices to the InMobi SDK; each is
 * applied only when it is set.
 */
package io.cloudx.adapter.inmobi

import androidx.annotation.Keep
import com.inmobi.sdk.InMobiSdk
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import org.json.JSONObject

@Keep
object PrivacyHandler : CloudXAdapterPrivacyHandler() {
    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val settings = params.settings
        params.logger.d(
            "updatePrivacySettings(manualHasUserConsent=${settings.manualHasUserConsent}, manualIsDoNotSell=${settings.manualIsDoNotSell})"
        )
        settings.manualHasUserConsent?.let { consent ->
            InMobiSdk.updateGDPRConsent(
                JSONObject().put("gdpr_consent_available", consent).put("gdpr", "1")
            )
        }
        settings.manualIsDoNotSell?.let { InMobiSdk.setDoNotSell(it) }
    }
}
