/*
 * Top-level external configuration that holds an optional googleads ExternalAdConfig, which is
 * read as a nested object, and the loadInnerAdIfNoExternal flag. A new instance starts with null
 * and false. equals requires the exact same class and compares both fields, and hashCode is built
 * from the same two values, so equal instances always hash alike.
 */
package com.ixnedor.sdk.ads.external.config

import androidx.annotation.Keep
import com.ixnedor.sdk.internal.AdUtilities
import com.startapp.json.TypeInfo
import java.io.Serializable
import java.util.Arrays

/**
 * General External configuration
 *
 * @constructor Create empty External config
 */
@Keep
class ExternalConfig : Serializable {

    @TypeInfo(complex = true)
    var googleads: ExternalAdConfig? = null

    var loadInnerAdIfNoExternal = false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || ExternalConfig::class != other::class) return false
        other as ExternalConfig
        return AdUtilities.objectsEqual(googleads, other.googleads) &&
                loadInnerAdIfNoExternal == other.loadInnerAdIfNoExternal
    }

    override fun hashCode(): Int = Arrays.deepHashCode(arrayOf<Any?>(googleads, loadInnerAdIfNoExternal))

    companion object {
        private const val serialVersionUID: Long = 6500875630965723998L
    }
}
