/*
 * What the SDK hands an adapter factory, initializer, bid-extras provider and privacy handler.
 * serverExtras are the network's own settings from the config or the winning bid.
 */
package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward

class CloudXAdViewAdapterParams(
    val context: Context,
    val adUnitId: String,
    val adm: String,
    val serverExtras: Bundle,
    val localExtras: Map<String, Any?>,
    val adViewSize: CloudXAdViewSize,
    val listener: CloudXAdViewAdapterListener,
    val logger: CloudXLogger,
)

class CloudXInterstitialAdapterParams(
    val context: Context,
    val adUnitId: String,
    val adm: String,
    val serverExtras: Bundle,
    val localExtras: Map<String, Any?>,
    val listener: CloudXInterstitialAdapterListener,
    val logger: CloudXLogger,
)

class CloudXRewardedAdapterParams(
    val context: Context,
    val adUnitId: String,
    val adm: String,
    val serverExtras: Bundle,
    val localExtras: Map<String, Any?>,
    val reward: CloudXReward,
    val listener: CloudXRewardedAdapterListener,
    val logger: CloudXLogger,
)

class CloudXNativeAdAdapterParams(
    val context: Context,
    val adUnitId: String,
    val adm: String,
    val serverExtras: Bundle,
    val localExtras: Map<String, Any?>,
    val listener: CloudXNativeAdAdapterListener,
    val logger: CloudXLogger,
)

class CloudXAdapterInitParams(
    val context: Context,
    val serverExtras: Bundle,
    val testMode: Boolean,
    val listener: CloudXAdapterInitListener,
    val logger: CloudXLogger,
)

class CloudXAdapterBidExtrasParams(
    val context: Context,
    val adFormat: CloudXAdFormat,
    val listener: CloudXAdapterBidExtrasListener,
    val logger: CloudXLogger,
)

/** The privacy state the SDK resolved (has*, is*) and what the app set by hand (manual*). */
interface CloudXAdapterPrivacySettings {
    val hasUserConsent: Boolean?
    val isDoNotSell: Boolean?
    val manualHasUserConsent: Boolean?
    val manualIsDoNotSell: Boolean?
}

class CloudXAdapterPrivacyParams(
    val context: Context,
    val settings: CloudXAdapterPrivacySettings,
    val logger: CloudXLogger,
)
