/*
 * Reports the package name of the installer that installed the host app, looking it up at most
 * once per successful call chain and caching the outcome. getInstallerPackage returns the cached
 * value once the volatile fetched flag is set. Otherwise it runs resolveInstallerPackage on the IO
 * context and stores the result, including null. Failures other than cancellation are logged and
 * cached as null.
 */
package io.cloudx.sdk.internal.appinfo

import android.annotation.SuppressLint
import android.content.Context
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException

internal class InstallSourceProvider(
    private val appContext: Context,
    private val buildInfo: BuildInfoProvider
) {

    private val logger: CloudXLogger = CXLogger.forComponent("InstallSourceProvider")

    @Volatile
    private var cachedInstallerPackage: String? = null

    @Volatile
    private var fetched: Boolean = false

    @SuppressLint("NewApi")
    private fun resolveInstallerPackage(): String? {
        val pm = appContext.packageManager
        val pkg = appContext.packageName

        // buildInfo picks the API; on Android 11 (API 30) and above getInstallSourceInfo is used,
        // and below it the deprecated getInstallerPackageName is used.
        val installingPackage = if (buildInfo.isAtLeastR()) {
            // API 30+: Use getInstallSourceInfo()
            pm.getInstallSourceInfo(pkg).installingPackageName
        } else {
            // Before API 30: Use getInstallerPackageName()
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(pkg)
        }

        // An empty or blank installer name, such as "" or " ", is normalized to null.
        return if (!installingPackage.isNullOrBlank()) installingPackage else null
    }

    suspend fun getInstallerPackage(): String? {
        if (fetched) return cachedInstallerPackage

        return withIOContext {
            val installerPackage = try {
                resolveInstallerPackage()
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so a cancelled caller is not turned into a cached
                // null.
                throw e
            } catch (e: Exception) {
                logger.w("Failed to resolve installer package", e)
                null
            }

            // The value is written before fetched is set, so a reader that sees fetched true also
            // sees the stored value.
            cachedInstallerPackage = installerPackage
            fetched = true
            installerPackage
        }
    }


    companion object {
        private val singleton = ContextSingleton {
            InstallSourceProvider(it, BuildInfoProvider())
        }

        fun instance(context: Context): InstallSourceProvider {
            return singleton.get(context)
        }
    }
}
