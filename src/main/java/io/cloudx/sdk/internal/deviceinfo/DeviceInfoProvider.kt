/*
 * Builds a one-time snapshot of the device's maker, model, hardware, tablet flag, OS version, API
 * level, locale, screen density and mobile carrier as a DeviceInfo. The snapshot is computed
 * lazily on the first read of deviceInfo and reused afterwards. The companion hands out one
 * provider through a ContextSingleton, built with a new BuildInfoProvider.
 */
package io.cloudx.sdk.internal.deviceinfo

import android.content.Context
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.R
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.util.ContextSingleton
import java.util.Locale

internal class DeviceInfoProvider(
        private val appContext: Context,
        private val buildInfo: BuildInfoProvider
) {

    private val logger: CloudXLogger = CXLogger.forComponent("DeviceInfoProvider")

    /**
     * Kotlin's default lazy is synchronized, so computeDeviceInfo runs at most once even under
     * concurrent reads. Locale and carrier values are therefore frozen at first access.
     */
    val deviceInfo: DeviceInfo by lazy { computeDeviceInfo() }

    private fun computeDeviceInfo(): DeviceInfo {
        // A failure to obtain TelephonyManager is logged and yields null. The carrier name and
        // MCC-MNC then fall back to empty strings instead of aborting the snapshot.
        val tm: TelephonyManager? = try {
            ContextCompat.getSystemService(appContext, TelephonyManager::class.java)
        } catch (e: Exception) {
            logger.w("Failed to get TelephonyManager", e)
            null
        }

        val networkOperatorName = tm?.networkOperatorName.orEmpty()
        // SIM operator "MCCMNC" is split into "MCC-MNC".
        val carrierMccMnc = tm?.simOperator?.let { simOperator ->
            if (simOperator.length >= 5)
                // For example, "12345" becomes "123-45". A null operator or one shorter than five
                // characters ends up as an empty string.
                simOperator.substring(0, 3) + "-" + simOperator.substring(3)
            else ""
        }.orEmpty()

        val manufacturer = buildInfo.manufacturer
        val model = buildInfo.model
        val hardware = buildInfo.hardware
        // The value is read from the app resources for the context's configuration at the time of
        // first access.
        val isTablet = appContext.resources.getBoolean(R.bool.isTablet)
        val os = "android"
        val osv = buildInfo.versionRelease
        val sdkInt = buildInfo.sdkInt
        // The default JVM locale is written as a language tag, for example "en-US".
        val locale = Locale.getDefault().toLanguageTag()
        val density = appContext.resources.displayMetrics.density

        return DeviceInfo(
                manufacturer = manufacturer,
                model = model,
                hwVersion = hardware,
                isTablet = isTablet,
                os = os,
                osVersion = osv,
                apiLevel = sdkInt,
                language = locale,
                mobileCarrier = networkOperatorName,
                mccmnc = carrierMccMnc,
                density = density
        )
    }

    companion object {
        private val singleton = ContextSingleton { context ->
            DeviceInfoProvider(context, BuildInfoProvider())
        }

        fun instance(context: Context): DeviceInfoProvider = singleton.get(context)
    }

}
