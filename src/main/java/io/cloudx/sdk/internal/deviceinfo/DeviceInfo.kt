package io.cloudx.sdk.internal.deviceinfo

/** What the SDK tells servers about the device; carrier fields are empty when unknown. */
internal data class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val hwVersion: String,
    val isTablet: Boolean,
    val os: String,
    val osVersion: String,
    val apiLevel: Int,
    val language: String,
    val mobileCarrier: String,
    val mccmnc: String,
    val density: Float,
)

/** OpenRTB device type: 5 tablet, 4 phone. */
internal fun DeviceInfo.toOrtbDeviceType(): Int = if (isTablet) 5 else 4
