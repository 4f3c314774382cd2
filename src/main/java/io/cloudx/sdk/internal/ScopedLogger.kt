/*
 * Adapts the CloudXLogger interface to the shared CXLogger. It fixes the tag to one component name
 * and can prefix messages with an ad unit id. Each level method runs the message through format
 * and forwards the tag, text and throwable to the CXLogger method of the same level.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXLogger

/**
 * Scoped logger bound to a component tag.
 *
 * Prefixes messages with the ad unit id when one is given.
 * Uses CXLogger internally with optional ad unit context.
 */
public class ScopedLogger(
    private val component: String,
    private val adUnitId: String? = null
) : CloudXLogger {

    private fun format(message: String): String {
        // Only null is checked, so adUnitId "banner1" and message "loaded" give "[banner1]
        // loaded", and an empty id gives "[] loaded".
        return if (adUnitId != null) "[$adUnitId] $message" else message
    }

    override fun d(message: String, throwable: Throwable?) {
        CXLogger.d(component, format(message), throwable)
    }

    override fun w(message: String, throwable: Throwable?) {
        CXLogger.w(component, format(message), throwable)
    }

    override fun e(message: String, throwable: Throwable?) {
        CXLogger.e(component, format(message), throwable)
    }

    override fun i(message: String, throwable: Throwable?) {
        CXLogger.i(component, format(message), throwable)
    }

    override fun v(message: String, throwable: Throwable?) {
        CXLogger.v(component, format(message), throwable)
    }
}
