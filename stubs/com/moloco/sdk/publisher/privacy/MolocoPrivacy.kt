// Stand-in for the Moloco SDK's privacy entry point: keeps the last settings the app passed.
package com.moloco.sdk.publisher.privacy

object MolocoPrivacy {
    class PrivacySettings(val isUserConsent: Boolean?, val isAgeRestrictedUser: Boolean?, val isDoNotSell: Boolean?)

    @Volatile var privacySettings: PrivacySettings? = null
        private set

    @JvmStatic fun setPrivacy(settings: PrivacySettings) { privacySettings = settings }
}
