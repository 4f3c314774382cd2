/*
 * Forwards the CloudX privacy flags to the Moloco SDK whenever CloudX asks adapters to update
 * privacy settings, logging both values first.
 */
package io.cloudx.adapter.moloco

import androidx.annotation.Keep

import com.moloco.sdk.publisher.privacy.MolocoPrivacy

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

@Keep
object PrivacyHandler : CloudXAdapterPrivacyHandler() {
    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        params.logger.d(
            "updatePrivacySettings(manualHasUserConsent=${params.settings.manualHasUserConsent}, manualIsDoNotSell=${params.settings.manualIsDoNotSell})"
        )
        // Only consent and do-not-sell are forwarded; the middle setting is always passed as null.
        MolocoPrivacy.setPrivacy(
            MolocoPrivacy.PrivacySettings(
                params.settings.manualHasUserConsent,
                null,
                params.settings.manualIsDoNotSell,
            )
        )
    }
}
