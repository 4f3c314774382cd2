/*
 * Measures each tagged OkHttp call and reports its duration, status code and body sizes to both
 * MetricsCollector and TelemetryMetricsCollector. callStart records a monotonic start mark and the
 * CXRequestType tag. The body and header callbacks fill fields as the call progresses. Then
 * callEnd, or callFailed for interrupted I/O, builds the reports. Untagged calls are never
 * reported.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.telemetry.TelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryHttp
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.tracker.metrics.MetricsCollector
import io.cloudx.sdk.internal.tracker.metrics.MetricsData
import io.cloudx.sdk.internal.tracker.metrics.MetricsType
import java.io.IOException
import java.io.InterruptedIOException
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.TimeSource.Monotonic.ValueTimeMark
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Response

/**
 * Per-call listener: the factory creates a new instance for each call.
 */
internal class MetricsEventListener(
    private val collector: MetricsCollector,
    private val telemetryCollector: TelemetryMetricsCollector
) : EventListener() {

    /**
     * These fields stay null or zero until their callbacks fire. A size of zero is treated as
     * unknown and left out of both reports.
     */
    private var requestType: CXRequestType? = null
    private var httpCode: Int? = null
    private var requestBodyBytes: Long = 0L
    private var responseBodyBytes: Long = 0L
    private var callStartMark: ValueTimeMark? = null

    override fun callStart(call: Call) {
        callStartMark = TimeSource.Monotonic.markNow()
        // tag returns null for requests without a CXRequestType. Both callEnd and callFailed then
        // return early.
        requestType = call.request().tag(CXRequestType::class.java)
    }

    override fun callEnd(call: Call) {
        val type = requestType ?: return
        val start = callStartMark ?: return
        // A monotonic mark is unaffected by wall-clock changes. A call started 250 ms ago yields
        // durationMs = 250.
        val durationMs = start.elapsedNow().toLong(DurationUnit.MILLISECONDS)
        val data = MetricsData()
            .durationMs(durationMs)
            .also { d -> httpCode?.let { d.httpCode(it) } }
            .also { d -> if (requestBodyBytes > 0) d.requestSize(requestBodyBytes) }
            .also { d -> if (responseBodyBytes > 0) d.responseSize(responseBodyBytes) }

        type.toMetricsType()?.let { metricsType ->
            collector.trackNetworkCall(metricsType, data)
        }
        // ARBITER has no metrics-stream counterpart but is forwarded to telemetry. Adding a new
        // CXRequestType fails compilation in toTelemetryMetric (exhaustive `when`, no `else`)
        // until a telemetry metric is mapped.
        telemetryCollector.track(
            type.toTelemetryMetric(
                durationMs = durationMs,
                httpCode = httpCode,
                requestSize = requestBodyBytes.takeIf { it > 0 },
                responseSize = responseBodyBytes.takeIf { it > 0 }
            )
        )
    }

    override fun callFailed(call: Call, ioe: IOException) {
        // Only InterruptedIOException, which includes timeouts such as SocketTimeoutException, is
        // reported. Other I/O failures produce no metric at all.
        if (ioe !is InterruptedIOException) return
        val type = requestType ?: return
        val start = callStartMark ?: return
        val durationMs = start.elapsedNow().toLong(DurationUnit.MILLISECONDS)
        // The failure report carries the exception as its cause and omits the status code and
        // response size, even if headers had already arrived.
        val data = MetricsData()
            .durationMs(durationMs)
            .also { d -> if (requestBodyBytes > 0) d.requestSize(requestBodyBytes) }
            .cause(ioe)

        type.toMetricsType()?.let { metricsType ->
            collector.trackNetworkCall(metricsType, data)
        }
        telemetryCollector.track(
            type.toTelemetryMetric(
                durationMs = durationMs,
                requestSize = requestBodyBytes.takeIf { it > 0 },
                error = ioe.toCloudXError().toTelemetryError()
            )
        )
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        // The count is overwritten, so if a body is sent more than once the last count wins. On
        // the gzip client, this is the compressed size.
        requestBodyBytes = byteCount
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        responseBodyBytes = byteCount
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        // The code is overwritten on each response, so after a redirect or follow-up the final
        // response's code is the one reported.
        httpCode = response.code
    }

    companion object {
        /**
         * OkHttp calls the factory once per call, so each call gets a new listener with fresh
         * state. Both collectors default to their shared instances.
         */
        fun factory(
            collector: MetricsCollector = MetricsCollector.instance,
            telemetryCollector: TelemetryMetricsCollector = TelemetryMetricsCollector.instance
        ): EventListener.Factory = EventListener.Factory {
            MetricsEventListener(collector, telemetryCollector)
        }
    }

    /**
     * Returning null for ARBITER skips it for the metrics stream only.
     */
    private fun CXRequestType.toMetricsType(): MetricsType.Network? = when (this) {
        CXRequestType.CONFIG -> MetricsType.Network.SdkInit
        CXRequestType.BID -> MetricsType.Network.BidRequest
        CXRequestType.ARBITER -> null
    }

    private fun CXRequestType.toTelemetryMetric(
        durationMs: Long,
        httpCode: Int? = null,
        requestSize: Long? = null,
        responseSize: Long? = null,
        error: TelemetryError? = null
    ): TelemetryMetric {
        // Null fields mean the value was not observed for this call.
        val http = TelemetryHttp(
            duration = durationMs,
            code = httpCode,
            requestSize = requestSize,
            responseSize = responseSize,
            error = error
        )
        return when (this) {
            CXRequestType.CONFIG -> TelemetryMetric.SdkInitRequest(http)
            CXRequestType.BID -> TelemetryMetric.BidRequest(http)
            CXRequestType.ARBITER -> TelemetryMetric.ArbiterRequest(http)
        }
    }
}
