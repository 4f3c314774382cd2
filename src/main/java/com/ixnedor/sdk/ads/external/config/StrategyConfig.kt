/*
 * Groups three PlacementConfig objects, one each for interstitial, banner and rewarded placements.
 * Each one starts as a default PlacementConfig, so none is null right after construction. complex
 * = true marks each as a nested object for the JSON reader. equals requires the exact same class
 * and matching placements in all three slots, and hashCode is derived from those same three
 * objects.
 */
package com.ixnedor.sdk.ads.external.config

import androidx.annotation.Keep
import com.ixnedor.sdk.internal.AdUtilities
import com.startapp.json.TypeInfo
import java.io.Serializable
import java.util.Arrays

/**
 * Class that holds the strategies used
 *
 * @constructor Create empty Strategy config
 */
@Keep
class StrategyConfig : Serializable {

    @TypeInfo(complex = true)
    var interstitial: PlacementConfig = PlacementConfig()

    @TypeInfo(complex = true)
    var banner: PlacementConfig = PlacementConfig()

    @TypeInfo(complex = true)
    var rewarded: PlacementConfig = PlacementConfig()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || StrategyConfig::class != other::class) return false
        other as StrategyConfig
        return AdUtilities.objectsEqual(interstitial, other.interstitial) &&
                AdUtilities.objectsEqual(banner, other.banner) &&
                AdUtilities.objectsEqual(rewarded, other.rewarded)
    }

    override fun hashCode(): Int = Arrays.deepHashCode(arrayOf<Any?>(interstitial, banner, rewarded))

    companion object {
        private const val serialVersionUID: Long = 6500875630965723999L
    }
}
