package io.cloudx.sdk.internal.buildinfo

import android.os.Build

/** The device's build facts, read from [Build]. */
internal class BuildInfoProvider {
    val manufacturer: String get() = Build.MANUFACTURER.orEmpty()
    val model: String get() = Build.MODEL.orEmpty()
    val hardware: String get() = Build.HARDWARE.orEmpty()
    val versionRelease: String get() = Build.VERSION.RELEASE.orEmpty()
    val sdkInt: Int get() = Build.VERSION.SDK_INT

    fun isAtLeastR(): Boolean = sdkInt >= Build.VERSION_CODES.R
}

/** Tells an emulator from a device by the marks emulator builds carry. */
internal object VirtualDeviceDetector {
    fun isVirtualDevice(): Boolean {
        val fingerprint = Build.FINGERPRINT.orEmpty()
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator") ||
            Build.MODEL.orEmpty().contains("Android SDK built for") ||
            Build.HARDWARE in setOf("goldfish", "ranchu") || Build.PRODUCT.orEmpty().startsWith("sdk")
    }
}
