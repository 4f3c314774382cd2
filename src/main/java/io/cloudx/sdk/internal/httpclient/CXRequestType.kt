/*
 * Labels an outgoing request by purpose so the metrics listener can classify it.
 */
package io.cloudx.sdk.internal.httpclient

internal enum class CXRequestType {
    CONFIG, BID, ARBITER
}
