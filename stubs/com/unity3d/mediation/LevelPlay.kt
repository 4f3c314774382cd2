// Stand-in for the LevelPlay SDK's entry object: impression-data listeners; reportImpression()
// delivers one impression to them (the part the mediation SDK plays when an ad is shown).
package com.unity3d.mediation

import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import java.util.concurrent.CopyOnWriteArrayList

object LevelPlay {
    private val listeners = CopyOnWriteArrayList<LevelPlayImpressionDataListener>()

    @JvmStatic
    fun addImpressionDataListener(listener: LevelPlayImpressionDataListener) {
        listeners += listener
    }

    @JvmStatic
    fun removeImpressionDataListener(listener: LevelPlayImpressionDataListener) {
        listeners -= listener
    }

    @JvmStatic
    fun reportImpression(data: LevelPlayImpressionData) = listeners.forEach { it.onImpressionSuccess(data) }
}
