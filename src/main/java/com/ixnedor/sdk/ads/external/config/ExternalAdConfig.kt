/*
 * Holds the external-ads configuration: a StrategyConfig with per-format placement settings, a
 * string-keyed map of AdUnitConfig entries, and an optional dparam. The TypeInfo annotations tell
 * the JSON reader that strategies is a nested object and that mapping is a HashMap of AdUnitConfig
 * values. equals and hashCode cover the same three fields, so equal instances hash alike.
 */
package com.ixnedor.sdk.ads.external.config

import androidx.annotation.Keep
import com.ixnedor.sdk.internal.AdUtilities
import com.startapp.json.TypeInfo
import java.io.Serializable
import java.util.Arrays
import java.util.HashMap

/**
 * Class that holds configuration for external ads
 *
 * @constructor Create empty External ad config
 */
@Keep
class ExternalAdConfig : Serializable {

    @TypeInfo(complex = true)
    var strategies: StrategyConfig = StrategyConfig()

    @TypeInfo(type = HashMap::class, value = AdUnitConfig::class)
    var mapping: Map<String, AdUnitConfig> = emptyMap()

    var dparam: String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The class must match exactly, so an instance of a subclass never equals an instance of
        // this class.
        if (other == null || ExternalAdConfig::class != other::class) return false
        other as ExternalAdConfig
        return AdUtilities.objectsEqual(strategies, other.strategies) &&
                AdUtilities.mapsEqual(mapping, other.mapping) &&
                AdUtilities.objectsEqual(dparam, other.dparam)
    }

    override fun hashCode(): Int = Arrays.deepHashCode(arrayOf<Any?>(strategies, mapping, dparam))

    companion object {
        private const val serialVersionUID: Long = 6500875630965723999L
    }
}
