/*
 * Declares the GPP access contract. instance delegates to a ContextSingleton built with
 * GPPProviderImpl.create, and callers receive whatever that holder returns for the given context.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context

import io.cloudx.sdk.internal.util.ContextSingleton

internal interface GPPProvider {
    fun gppString(): String?
    fun gppSid(): List<Int>?
    fun decodeGpp(target: GppTarget? = null): GppConsent?
    fun extractTcStringFromGpp(): String?
    fun decodeTcString(tcString: String): GppConsent?

    companion object {
        private val singleton = ContextSingleton { context -> GPPProviderImpl.create(context) }

        fun instance(context: Context): GPPProvider {
            return singleton.get(context)
        }
    }
}
