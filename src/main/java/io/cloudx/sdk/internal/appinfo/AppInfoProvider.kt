/*
 * Supplies the app's package name, version name and version code, computes them on first access
 * and reuses them after that. One provider per context is kept through a context-keyed singleton.
 */
package io.cloudx.sdk.internal.appinfo

import android.content.Context
import android.os.Build
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.withIOContext

/** Reads the app's package name, version name and version code once. */
internal class AppInfoProvider(private val context: Context) {

    /**
     * If the package lookup throws, the version name and code both become empty strings, but the
     * package name is still filled in.
     */
    private val appInfo: AppInfo by lazy {
        val info = runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()
        val code = when {
            info == null -> ""
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> info.longVersionCode.toString()
            else -> @Suppress("DEPRECATION") info.versionCode.toString()
        }
        AppInfo(context.packageName, info?.versionName.orEmpty(), code)
    }

    suspend fun getAppInfo(): AppInfo = withIOContext { appInfo }

    companion object {
        private val singleton = ContextSingleton { AppInfoProvider(it) }
        fun instance(context: Context): AppInfoProvider = singleton.get(context)
    }
}
