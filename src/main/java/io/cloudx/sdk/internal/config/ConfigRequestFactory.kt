/*
 * Builds a ConfigRequest by collecting SDK info, device identifiers and consent signals. The SDK
 * block, advertising id and app set id are started together with async inside coroutineScope, so
 * their waits overlap. If one of them fails, the scope cancels the others and the exception leaves
 * this function. Android id, install id and the privacy service values are then read one after
 * another. Every provider except privacyService has a default, so callers must always pass
 * privacyService.
 */
package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.internal.SDK_VERSION
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appsetid.AppSetIdProvider
import io.cloudx.sdk.internal.deviceinfo.AndroidIdProvider
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.state.InstallIdProvider
import io.cloudx.sdk.internal.wire.v2.PrivacyBlock
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Factory function for creating ConfigRequest with provider dependencies.
 */
internal suspend fun createConfigRequest(
    context: Context,
    sessionId: String,
    forceTestMode: Boolean? = null,
    pluginVersion: String? = null,
    sdkVersion: String = SDK_VERSION,
    sdkBlockProvider: SDKBlockProvider = SDKBlockProvider(context, sdkVersion, pluginVersion),
    advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context),
    androidIdProvider: AndroidIdProvider = AndroidIdProvider.instance(context),
    appSetIdProvider: AppSetIdProvider = AppSetIdProvider.instance(context),
    installIdProvider: InstallIdProvider = InstallIdProvider.instance(context),
    privacyService: PrivacyService,
    adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.getInstance(),
): ConfigRequest = coroutineScope {
    // Start async operations in parallel
    val sdkDeferred = async { sdkBlockProvider.create() }
    val advertisingIdDeferred = async { advertisingIdProvider.getAdvertisingId() }
    val appSetIdDeferred = async { appSetIdProvider.getAppSetId() }
    
    // Await async results
    val sdkBlock = sdkDeferred.await()
    // Awaiting in this order does not serialise the work, since all three coroutines are already
    // running.
    val advertisingIdData = advertisingIdDeferred.await()
    val appSetId = appSetIdDeferred.await()
    
    // Build PrivacyBlock from collected data
    val advertisingId = advertisingIdData.advertisingId
    // A blank app set id such as "  " is turned into null, and a null one stays null.
    val validAppSetId: String? = appSetId?.takeIf { it.isNotBlank() }
    // Blank Android ids are likewise sent as null instead of an empty string.
    val androidId = androidIdProvider.getAndroidId().takeIf { it.isNotBlank() }
    
    val installId = installIdProvider.getInstallId()
    
    // Apply privacy logic
    val limitAdTracking = advertisingIdData.isLimitAdTrackingEnabled
    // limitedDeviceId is set from the same flag as limitedAdTracking, so the two values always
    // match.
    val limitedDeviceId = limitAdTracking

    val privacyBlock = PrivacyBlock(
        deviceId = advertisingId,
        appSetId = validAppSetId,
        androidId = androidId,
        installationId = installId,
        limitedAdTracking = limitAdTracking,
        limitedDeviceId = limitedDeviceId,
        gdpr = privacyService.gdprApplies(),
        gdprConsent = privacyService.tcString(),
        usPrivacy = privacyService.resolveUsPrivacyString(),
        gppString = privacyService.gppString(),
        gppSid = privacyService.gppSid(),
    )
    
    // The session id becomes the request id, and adapter metadata is resolved last, after the
    // privacy block is built.
    ConfigRequest(
        id = sessionId,
        sdk = sdkBlock,
        privacy = privacyBlock,
        forceTestMode = forceTestMode,
        adapterMetadata = adapterMetadataResolver.resolve(),
    )
}
