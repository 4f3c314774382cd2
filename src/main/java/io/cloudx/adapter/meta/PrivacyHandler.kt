/*
 * Forwards the app's manual do-not-sell choice to Meta as its limited data use option.
 */
package io.cloudx.adapter.meta

import androidx.annotation.Keep
import com.facebook.ads.AdSettings
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

@Keep
object PrivacyHandler : CloudXAdapterPrivacyHandler() {
    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val doNotSell = params.settings.manualIsDoNotSell ?: return
        params.logger.d("updatePrivacySettings(manualIsDoNotSell=$doNotSell)")
        AdSettings.setDataProcessingOptions(if (doNotSell) arrayOf("LDU") else emptyArray())
    }
}
