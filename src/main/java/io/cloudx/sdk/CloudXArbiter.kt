package io.cloudx.sdk

/** A platform that can win the arbiter; [name] is its upper-case wire name. */
interface CloudXArbiterPlatform {
    val name: String

    companion object {
        val CLOUDX: CloudXArbiterPlatform = Named("CLOUDX")
        val LEVELPLAY: CloudXArbiterPlatform = Named("LEVELPLAY")
        val PUBMATIC: CloudXArbiterPlatform = Named("PUBMATIC")
        val NONE: CloudXArbiterPlatform = Named("NONE")
    }

    private data class Named(override val name: String) : CloudXArbiterPlatform {
        override fun toString(): String = name
    }
}

/** One bid handed to the arbiter. */
interface CloudXArbiterBid {
    val id: String
    val platform: CloudXArbiterPlatform
    val extras: Map<String, String>
}

/** A LevelPlay bid, its revenue in plain text. */
data class LevelPlayBid(
    override val id: String,
    val networkName: String,
    val revenue: Double,
    val precision: String,
    override val extras: Map<String, String> = emptyMap(),
) : CloudXArbiterBid {
    override val platform: CloudXArbiterPlatform get() = CloudXArbiterPlatform.LEVELPLAY
}

/** A PubMatic bid, its price in plain text. */
data class PubMaticBid(
    override val id: String,
    val price: Double,
    val partnerName: String? = null,
    override val extras: Map<String, String> = emptyMap(),
) : CloudXArbiterBid {
    override val platform: CloudXArbiterPlatform get() = CloudXArbiterPlatform.PUBMATIC
}

class CloudXArbiterConfiguration(val bids: List<CloudXArbiterBid>)

/** The arbiter's answer: the winning [platform] and [bidId] (null when none won). */
interface CloudXArbiterResult {
    val id: String
    val platform: CloudXArbiterPlatform
    val bidId: String?
    val extras: Map<String, String>
}

/** The bid with the highest revenue or price known in plain text, or null when there is none. */
fun List<CloudXArbiterBid>.highestPlaintextBid(): CloudXArbiterBid? = maxByOrNull { it.plaintextValue() ?: Double.NEGATIVE_INFINITY }

private fun CloudXArbiterBid.plaintextValue(): Double? = when (this) {
    is LevelPlayBid -> revenue
    is PubMaticBid -> price
    is io.cloudx.sdk.internal.CXArbiterBid -> revenue
    else -> null
}
