package io.cloudx.sdk.internal.state

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.util.withIOContext

/** A random id made on first use and kept in the SDK's preferences, so it lasts until reinstall. */
internal class InstallIdProvider(private val context: Context) {

    suspend fun getInstallId(): String = withIOContext {
        synchronized(this@InstallIdProvider) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            prefs.getString(KEY, null) ?: randomUUID().also { prefs.edit().putString(KEY, it).apply() }
        }
    }

    companion object {
        private const val PREFS = "cloudx_install"
        private const val KEY = "install_id"
        private val singleton = ContextSingleton { InstallIdProvider(it) }
        fun instance(context: Context): InstallIdProvider = singleton.get(context)
    }
}
