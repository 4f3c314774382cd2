package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.toCloudXError

/**
 * Returns null only when the unit exists and maps to expectedAdType; otherwise returns an
 * INVALID_AD_UNIT error whose message names the cause.
 */
private fun Config.createAdUnitError(
    adUnitId: String,
    foundAdUnit: Config.AdUnit?,
    expectedAdType: AdType
): CloudXError? {
    return when {
        foundAdUnit == null -> {
            // Ad unit doesn't exist
            val availableIds = adUnits.filter { it.value.toAdType() == expectedAdType }.keys
            val message = "Ad unit '$adUnitId' not found in SDK configuration. " +
                "Available ${expectedAdType.name} ad units: [${availableIds.joinToString(", ")}]."
            CloudXErrorCode.INVALID_AD_UNIT.toCloudXError(message)
        }
        
        // MREC and Standard are distinct AdTypes, so an MREC unit requested as Standard fails
        // here.
        foundAdUnit.toAdType() != expectedAdType -> {
            // Ad unit exists but wrong type
            val actualType = foundAdUnit.toAdType()
            // Uses class simple names, unlike the not-found message, which uses
            // expectedAdType.name.
            val message = "Ad unit '$adUnitId' exists but has wrong ad type. " +
                "Requested: ${expectedAdType::class.java.simpleName}, " +
                "Actual: ${actualType?.let { it::class.java.simpleName } ?: "Unknown"}."
            CloudXErrorCode.INVALID_AD_UNIT.toCloudXError(message)
        }
        
        else -> null // Valid
    }
}

/**
 * Both banner sizes map to separate AdTypes, so type checks tell MREC and Standard apart.
 */
internal fun Config.AdUnit.toAdType(): AdType? = when (this) {
    is Config.AdUnit.Banner.MREC -> AdType.Banner.MREC
    is Config.AdUnit.Banner.Standard -> AdType.Banner.Standard
    is Config.AdUnit.Interstitial -> AdType.Interstitial
    is Config.AdUnit.Rewarded -> AdType.Rewarded
    is Config.AdUnit.Native -> AdType.Native
}

/**
 * Validates that the ad unit with [adUnitId] exists in the [Config.adUnits] map
 * and is of the expected [AdType].
 *
 * @param adUnitId The ID of the ad unit to validate
 * @param expectedAdType The expected type of the ad unit
 * @return [CXResult.Success] wrapping the [Config.AdUnit.Banner] if valid,
 *         [CXResult.Failure] wrapping the error if validation fails
 */
internal fun Config.validateBannerAdUnit(
    adUnitId: String,
    expectedAdType: AdType
): CXResult<Config.AdUnit.Banner> {
    // A missing key gives null, which createAdUnitError reports as not found.
    val foundAdUnit = adUnits[adUnitId]
    val error = createAdUnitError(adUnitId, foundAdUnit, expectedAdType)
    return if (error != null) {
        CXResult.Failure(error)
    } else {
        // The cast relies on a null error meaning a non-null unit of expectedAdType; it holds only
        // when expectedAdType is a banner type.
        CXResult.Success(foundAdUnit as Config.AdUnit.Banner)
    }
}

/**
 * Validates that the ad unit with [adUnitId] exists in the [Config.adUnits] map
 * and is of the type [AdType.Interstitial].
 *
 * @param adUnitId The ID of the ad unit to validate
 * @return [CXResult.Success] wrapping the [Config.AdUnit.Interstitial] if valid,
 *         [CXResult.Failure] wrapping the error if validation fails
 */
internal fun Config.validateInterstitialAdUnit(adUnitId: String): CXResult<Config.AdUnit.Interstitial> {
    val foundAdUnit = adUnits[adUnitId]
    val error = createAdUnitError(adUnitId, foundAdUnit, AdType.Interstitial)
    return if (error != null) {
        CXResult.Failure(error)
    } else {
        // A null error means the unit is non-null and maps to Interstitial, so the cast holds.
        CXResult.Success(foundAdUnit as Config.AdUnit.Interstitial)
    }
}

/**
 * Validates that the ad unit with [adUnitId] exists in the [Config.adUnits] map
 * and is of the type [AdType.Native].
 *
 * @param adUnitId The ID of the ad unit to validate
 * @return [CXResult.Success] wrapping the [Config.AdUnit.Native] if valid,
 *         [CXResult.Failure] wrapping the error if validation fails
 */
internal fun Config.validateNativeAdUnit(adUnitId: String): CXResult<Config.AdUnit.Native> {
    val foundAdUnit = adUnits[adUnitId]
    val error = createAdUnitError(adUnitId, foundAdUnit, AdType.Native)
    return if (error != null) {
        CXResult.Failure(error)
    } else {
        // A null error means the unit is non-null and maps to Native, so the cast holds.
        CXResult.Success(foundAdUnit as Config.AdUnit.Native)
    }
}

/**
 * Validates that the ad unit with [adUnitId] exists in the [Config.adUnits] map
 * and is of the type [AdType.Rewarded].
 *
 * @param adUnitId The ID of the ad unit to validate
 * @return [CXResult.Success] wrapping the [Config.AdUnit.Rewarded] if valid,
 *         [CXResult.Failure] wrapping the error if validation fails
 */
internal fun Config.validateRewardedAdUnit(adUnitId: String): CXResult<Config.AdUnit.Rewarded> {
    val foundAdUnit = adUnits[adUnitId]
    val error = createAdUnitError(adUnitId, foundAdUnit, AdType.Rewarded)
    return if (error != null) {
        CXResult.Failure(error)
    } else {
        // A null error means the unit is non-null and maps to Rewarded, so the cast holds.
        CXResult.Success(foundAdUnit as Config.AdUnit.Rewarded)
    }
}
