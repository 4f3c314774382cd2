// Stand-in for the LevelPlay SDK's impression data: the revenue facts of one impression.
package com.unity3d.mediation.impression

class LevelPlayImpressionData(
    val revenue: Double? = null,
    val precision: String? = null,
    val country: String? = null,
    val adNetwork: String? = null,
    val mediationAdUnitId: String? = null,
    val mediationAdUnitName: String? = null,
    val instanceId: String? = null,
    val adFormat: String? = null,
    val creativeId: String? = null,
    val instanceName: String? = null,
    val placement: String? = null,
    val segmentName: String? = null,
) {
    companion object
}

fun interface LevelPlayImpressionDataListener {
    fun onImpressionSuccess(impressionData: LevelPlayImpressionData)
}
