/*
 * Holds the external ad unit ID and its string key-value targeting as a serializable config
 * compared by value. equals and hashCode both use the ID and the map, so two equal configs always
 * hash alike.
 */
package com.ixnedor.sdk.ads.external.config

import androidx.annotation.Keep
import com.ixnedor.sdk.internal.AdUtilities
import com.startapp.json.TypeInfo
import java.io.Serializable
import java.util.Arrays
import java.util.HashMap

/**
 * The external ad unit an ad tag maps to, with the custom targeting sent with its requests.
 */
@Keep
class AdUnitConfig : Serializable {

    var adUnitId: String? = null

    /**
     * Defaults to an empty map, so a config without targeting equals another config without
     * targeting when their IDs match.
     */
    @TypeInfo(type = HashMap::class, value = String::class)
    var keyValues: Map<String, String> = emptyMap()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // This is an exact class match, not an instanceof test, so a subclass instance is never
        // equal to a plain AdUnitConfig.
        if (other == null || AdUnitConfig::class != other::class) return false
        other as AdUnitConfig
        return AdUtilities.objectsEqual(adUnitId, other.adUnitId) && AdUtilities.mapsEqual(keyValues, other.keyValues)
    }

    override fun hashCode(): Int = Arrays.deepHashCode(arrayOf<Any?>(adUnitId, keyValues))

    companion object {
        private const val serialVersionUID: Long = 1L
    }
}
