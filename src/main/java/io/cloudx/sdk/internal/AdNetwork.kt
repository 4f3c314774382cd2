package io.cloudx.sdk.internal

/**
 * The demand sources the SDK knows. [networkName] is for people; the wire name of config, bid and
 * adapter-metadata JSON is [toBidRequestString]. Networks with an adapter package have a prefix.
 */
public enum class AdNetwork(public val networkName: String, internal val wireName: String, internal val adapterPackage: String?) {
    CloudX("CloudX", "cloudx", null),
    DigitalTurbine("DigitalTurbine", "digitalturbine", null),
    Meta("Meta", "meta", "meta"),
    Moloco("Moloco", "moloco", "moloco"),
    Verve("Verve", "verve", "verve"),
    Ixnedor("Ixnedor", "ixnedor", "ixnedor"),
    InMobi("InMobi", "inmobi", "inmobi"),
    Mintegral("Mintegral", "mintegral", "mintegral"),
    UnityAds("UnityAds", "unityads", "unityads"),
    Vungle("Vungle", "vungle", "vungle"),
}

internal fun AdNetwork.toBidRequestString(): String = wireName

/** "io.cloudx.adapter.<network>." for networks with an adapter package, else null. */
internal fun AdNetwork.toAdapterPackagePrefix(): String? = adapterPackage?.let { "io.cloudx.adapter.$it." }

/** The network named by a wire (or display) name, ignoring case; null when unknown. */
internal fun String.toAdNetwork(): AdNetwork? =
    AdNetwork.entries.find { it.toBidRequestString().equals(this, true) || it.networkName.equals(this, true) }
