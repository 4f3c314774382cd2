/*
 * Caches one value per holder, built on the first get from the caller's application context; later
 * calls return the cached value and ignore their context argument.
 */
package io.cloudx.sdk.internal.util

import android.content.Context

/**
 * Thread-safe lazy singleton whose instance is built from the application context,
 * preventing [android.content.Context] leaks.
 *
 * Uses double-checked locking with [synchronized]. The factory receives
 * [Context.getApplicationContext] rather than the caller's context.
 */
internal class ContextSingleton<T>(private val factory: (Context) -> T) {
    @Volatile
    private var instance: T? = null

    fun get(context: Context): T = instance ?: synchronized(this) {
        instance ?: factory(context.applicationContext).also { instance = it }
    }
}
