/*
 * Declares a nullable US privacy string lookup, with instances fetched through a ContextSingleton
 * built on USPrivacyProviderImpl's create function.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton

internal interface USPrivacyProvider {
    fun usPrivacyString(): String?

    companion object {

        private val singleton = ContextSingleton((USPrivacyProviderImpl)::create)

        fun instance(context: Context): USPrivacyProvider = singleton.get(context)
    }
}
