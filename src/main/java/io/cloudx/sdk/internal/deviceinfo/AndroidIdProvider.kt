/*
 * Reads the device's Android ID once per provider and caches it. One provider per context is kept
 * through a context-keyed singleton.
 */
package io.cloudx.sdk.internal.deviceinfo

import android.content.Context
import android.provider.Settings
import io.cloudx.sdk.internal.util.ContextSingleton

/** Reads Settings.Secure.ANDROID_ID once; empty when unavailable. */
internal class AndroidIdProvider(private val context: Context) {

    /**
     * A lookup that throws and a null setting both become an empty string, so callers never
     * receive null.
     */
    private val cached: String by lazy {
        runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull().orEmpty()
    }

    fun getAndroidId(): String = cached

    companion object {
        private val singleton = ContextSingleton { AndroidIdProvider(it) }
        fun instance(context: Context): AndroidIdProvider = singleton.get(context)
    }
}
