/*
 * Timing and outcome of SDK network and method calls, tracked through the event tracker. The
 * process-wide MetricsCollector keeps what arrives before a tracker is attached.
 */
package io.cloudx.sdk.internal.tracker.metrics

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.tracker.EventTracker

/**
 * The name of each type is what trackers report as the "type" field of a metric. Network types can
 * go through MetricsTracking and the collector's queue, but Method types reach a tracker only
 * through MetricsTracker.trackMethodCall.
 */
internal sealed class MetricsType(val name: String) {
    sealed class Network(name: String) : MetricsType(name) {
        object SdkInit : Network("sdkInit")
        object BidRequest : Network("bidRequest")
        object BidTokenCollection : Network("bidTokenCollection")
        object AdapterInit : Network("adapterInit")
    }

    sealed class Method(name: String) : MetricsType(name) {
        object BannerRefresh : Method("bannerRefresh")
    }
}

/** The facts of one call, set by chained calls; unset ones are left out. */
internal class MetricsData {
    /**
     * A linked map keeps the facts in the order they were first set, so toMap lists them that way.
     * Setting the same fact again keeps its first position but replaces the value.
     */
    private val values = linkedMapOf<String, Any>()

    fun durationMs(value: Long) = apply { values["durationMs"] = value }
    fun httpCode(value: Int) = apply { values["httpCode"] = value }
    fun requestSize(value: Long) = apply { values["requestSize"] = value }
    fun responseSize(value: Long) = apply { values["responseSize"] = value }
    fun cause(value: Throwable) = apply { values["cause"] = value.toString() }
    fun adNetwork(value: AdNetwork) = apply { values["adNetwork"] = value.networkName }
    /**
     * One error fills two keys: errorCode holds the numeric code of the error and error holds its
     * formatted message.
     */
    fun error(value: CloudXError) = apply { values["errorCode"] = value.code.code; values["error"] = value.formattedMessage }

    /**
     * Returns a copy, so later chained calls on this object do not change a map that was already
     * passed on. The collector's queue holds the MetricsData itself, so facts set before the flush
     * still go out.
     */
    fun toMap(): Map<String, Any> = LinkedHashMap(values)
}

internal interface MetricsTracking {
    fun trackNetworkCall(type: MetricsType.Network, data: MetricsData)
}

internal class MetricsTracker(private val eventTracker: EventTracker) : MetricsTracking {
    /**
     * Both tracking methods send the event "metric" with the facts plus "type". The setters never
     * write "type", so the added pair cannot overwrite a fact.
     */
    override fun trackNetworkCall(type: MetricsType.Network, data: MetricsData) =
        eventTracker.trackMetric("metric", data.toMap() + ("type" to type.name))

    fun trackMethodCall(type: MetricsType.Method, data: MetricsData) =
        eventTracker.trackMetric("metric", data.toMap() + ("type" to type.name))
}

/** Forwards to the attached tracker; before one is attached keeps up to [MAX_PENDING] calls. */
internal class MetricsCollector : MetricsTracking {
    /**
     * This stays null until attachTracker runs, and while it is null, calls are queued in pending.
     */
    private var tracker: MetricsTracker? = null
    private val pending = mutableListOf<Pair<MetricsType.Network, MetricsData>>()

    @Synchronized
    fun attachTracker(metricsTracker: MetricsTracker) {
        // The queued calls are replayed in the order they arrived, before the tracker is stored.
        // Because this method and trackNetworkCall both synchronize on the collector, no new call
        // can slip in ahead of the replay.
        pending.forEach { (type, data) -> metricsTracker.trackNetworkCall(type, data) }
        pending.clear()
        tracker = metricsTracker
    }

    @Synchronized
    override fun trackNetworkCall(type: MetricsType.Network, data: MetricsData) {
        // The queue is filled only up to MAX_PENDING. Before a tracker is attached, the 101st call
        // and every later one are dropped without notice.
        tracker?.trackNetworkCall(type, data) ?: run { if (pending.size < MAX_PENDING) pending += type to data }
    }

    companion object {
        private const val MAX_PENDING = 100
        /**
         * The shared instance is created on first use, and that first use is synchronized.
         */
        val instance: MetricsCollector by lazy { MetricsCollector() }
    }
}
