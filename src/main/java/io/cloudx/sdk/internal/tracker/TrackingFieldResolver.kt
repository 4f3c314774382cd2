package io.cloudx.sdk.internal.tracker

/** The device and auction facts of one bid request, kept for the trackers that report on that auction. */
internal data class LegacyTrackerSnapshot(
    val auctionId: String,
    val adUnitId: String,
    val deviceModel: String?,
    val deviceOS: String?,
    val osVersion: String?,
    val country: String,
    val regulations: String?,
    val advertisingId: String?,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "auctionId" to auctionId, "adUnitId" to adUnitId, "deviceModel" to deviceModel, "deviceOS" to deviceOS,
        "osVersion" to osVersion, "country" to country, "regulations" to regulations, "advertisingId" to advertisingId,
    )
}

/**
 * Holds, per auction, the snapshot of its bid request and the SDK values set later (response time,
 * placement, custom data), and resolves a field name to its value: `sdk.*` names to the SDK values,
 * other names to the snapshot's fields. The latest [MAX_AUCTIONS] auctions are kept.
 */
internal class TrackingFieldResolver {

    private class Entry(var snapshot: LegacyTrackerSnapshot? = null, val sdkParams: MutableMap<String, String> = mutableMapOf())

    private val entries = object : LinkedHashMap<String, Entry>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?) = size > MAX_AUCTIONS
    }

    @Synchronized
    private fun entry(auctionId: String) = entries.getOrPut(auctionId) { Entry() }

    @Synchronized
    fun setLegacyTrackerSnapshot(auctionId: String, snapshot: LegacyTrackerSnapshot) {
        entry(auctionId).snapshot = snapshot
    }

    /** A null [value] removes the key. */
    @Synchronized
    fun setSdkParam(auctionId: String, key: String, value: String?) {
        if (value == null) entry(auctionId).sdkParams.remove(key) else entry(auctionId).sdkParams[key] = value
    }

    /** All known fields of the auction: the snapshot's, then the SDK values. */
    @Synchronized
    fun fields(auctionId: String): Map<String, Any?> {
        val e = entries[auctionId] ?: return mapOf("auctionId" to auctionId)
        return (e.snapshot?.toMap() ?: mapOf("auctionId" to auctionId)) + e.sdkParams
    }

    fun resolve(auctionId: String, field: String): Any? = fields(auctionId)[field]

    private companion object {
        const val MAX_AUCTIONS = 100
    }
}
