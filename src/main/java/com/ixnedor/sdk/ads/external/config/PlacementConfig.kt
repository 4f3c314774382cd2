package com.ixnedor.sdk.ads.external.config

import androidx.annotation.Keep
import java.io.Serializable

/**
 * The external-ad strategy of one placement kind; it holds no settings yet, so any two are equal.
 */
@Keep
class PlacementConfig : Serializable {

    override fun equals(other: Any?): Boolean = other != null && PlacementConfig::class == other::class

    override fun hashCode(): Int = PlacementConfig::class.hashCode()

    companion object {
        private const val serialVersionUID: Long = 1L
    }
}
