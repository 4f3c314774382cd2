/*
 * Declares reads of the TCF string and the GDPR-applies flag. instance() obtains an implementation
 * through a shared ContextSingleton built with TCFProviderImpl.create.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context

import io.cloudx.sdk.internal.util.ContextSingleton

internal interface TCFProvider {
    fun tcString(): String?
    fun gdprApplies(): Boolean?

    companion object {
        private val singleton = ContextSingleton { context -> TCFProviderImpl.create(context) }

        fun instance(context: Context): TCFProvider = singleton.get(context)
    }
}
