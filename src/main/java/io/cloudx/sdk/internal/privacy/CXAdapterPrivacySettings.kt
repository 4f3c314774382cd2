package io.cloudx.sdk.internal.privacy

import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings

/**
 * Internal implementation of [CloudXAdapterPrivacySettings].
 *
 * [hasUserConsent] is the resolved GDPR consent — IAB first, manual second.
 * [manualHasUserConsent] is the raw manual value, preserved for adapters that
 * distinguish IAB from manual consent.
 */
internal data class CXAdapterPrivacySettings(
    override val hasUserConsent: Boolean?,
    override val isDoNotSell: Boolean?,
    override val manualHasUserConsent: Boolean?,
    override val manualIsDoNotSell: Boolean?,
) : CloudXAdapterPrivacySettings
