/*
 * Gathers one snapshot of app, device, screen, connection, user-agent and install-source facts
 * into an SDKBlock. Each source is a constructor parameter that defaults to its context-wide
 * instance. The emulator check and UTC offset are plain functions, so any of them can be swapped
 * in tests. create reads the app info, device info and screen info once each, then fills the block
 * field by field. The installer, user-agent, connection, emulator and offset sources are called
 * inline while the block is built.
 */
package io.cloudx.sdk.internal.wire.v2

import android.content.Context

import io.cloudx.sdk.internal.SDK_VERSION
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.appinfo.InstallSourceProvider
import io.cloudx.sdk.internal.buildinfo.VirtualDeviceDetector
import io.cloudx.sdk.internal.connectioninfo.toOrtbConnectionType
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.screen.ScreenInfoProvider

import java.util.Date
import java.util.TimeZone

/**
 * Builds an [SDKBlock] from the app, device, screen, connection, user agent and install
 * source providers.
 */
internal class SDKBlockProvider(
    private val context: Context,
    private val sdkVersion: String = SDK_VERSION,
    private val pluginVersion: String? = null,
    private val appInfoProvider: AppInfoProvider = AppInfoProvider.instance(context),
    private val deviceInfoProvider: DeviceInfoProvider = DeviceInfoProvider.instance(context),
    private val screenInfoProvider: ScreenInfoProvider = ScreenInfoProvider.instance(context),
    private val connectionInfoProvider: ConnectionInfoProvider = ConnectionInfoProvider.instance(context),
    private val userAgentProvider: UserAgentProvider = UserAgentProvider.instance(context),
    /** Provides the installer package name reported as the store. */
    private val installSourceProvider: InstallSourceProvider = InstallSourceProvider.instance(context),
    /** `true` when the device is (likely) a virtual device, via [VirtualDeviceDetector]. */
    private val isVirtualDevice: () -> Boolean = VirtualDeviceDetector::isVirtualDevice,
    /**
     * The device's current UTC offset in minutes (sign = local minus UTC). Injectable for tests.
     */
    private val utcOffsetMinutes: () -> Int = {
        (TimeZone.getDefault().getOffset(Date().time) / 60_000)
    },
) {
    // Holds no state of its own: every call re-reads each source, so the block reflects the moment
    // of the call, including the current time-zone offset.
    suspend fun create(): SDKBlock {
        val appInfo = appInfoProvider.getAppInfo()
        // A property read, not a call; this one snapshot feeds the os, version, make, model,
        // language, carrier and API level fields, so they all come from the same read.
        val device = deviceInfoProvider.deviceInfo
        val screen = screenInfoProvider.getScreenInfo()
        // Blank values become null rather than empty strings: a versionCode of "" gives appBuild
        // null, and a blank carrier gives carrier null. deviceType is only "tablet" or "phone",
        // taken from isTablet. A null connection info still goes through toOrtbConnectionType, so
        // that mapper decides the value for no connection. The offset divides the zone's
        // millisecond offset by 60_000, so a zone at UTC+5:30 gives 19_800_000 / 60_000 = 330.
        return SDKBlock(
            bundle = appInfo.packageName,
            appVersion = appInfo.appVersion,
            appBuild = appInfo.versionCode.ifBlank { null },
            store = installSourceProvider.getInstallerPackage(),
            sdkVersion = sdkVersion,
            pluginVersion = pluginVersion,
            os = device.os,
            osVersion = device.osVersion,
            make = device.manufacturer,
            model = device.model,
            deviceType = if (device.isTablet) "tablet" else "phone",
            language = device.language,
            ua = userAgentProvider.userAgent,
            widthPx = screen.widthPx,
            heightPx = screen.heightPx,
            densityDpi = screen.densityDpi,
            density = screen.density,
            connectionType = connectionInfoProvider.getConnectionInfo()?.type.toOrtbConnectionType(),
            carrier = device.mobileCarrier.takeIf { it.isNotBlank() },
            isEmulator = isVirtualDevice(),
            apiLevel = device.apiLevel,
            timezoneOffsetMinutes = utcOffsetMinutes(),
        )
    }
}
