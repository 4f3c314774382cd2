/*
 * Reads partner-reported revenue in micros from a callback Bundle and scales it to whole currency
 * units, logging a warning when the currency is not USD.
 */
package io.cloudx.sdk.internal.util

import android.os.Bundle

import io.cloudx.sdk.CloudXLogger

/**
 * Extracts ILRD revenue (in USD) from a partner SDK's callback [Bundle].
 *
 * Partner ILRD values are emitted in micros and divided by 1_000_000.
 * If the partner reports a non-USD currency, a warning is logged and the raw
 * micros value is still divided by 1e6 (no conversion is performed).
 *
 * @param logger Logger instance to use for non-USD currency warnings.
 * @return Revenue in USD, or null if `valueMicros` is absent from the bundle.
 */
internal fun Bundle.tryExtractIlrdRevenueUsd(logger: CloudXLogger): Double? {
    if (!containsKey("valueMicros")) return null
    val micros = getLong("valueMicros")
    val currencyCode = getString("currencyCode")
    // A missing or blank currency code is treated as USD and logs nothing.
    if (!currencyCode.isNullOrBlank() && currencyCode != "USD") {
        logger.w("ILRD currency $currencyCode != USD; using raw micros without conversion")
    }
    // For example, a valueMicros of 2_500_000 yields 2.5.
    return micros.toDouble() / 1_000_000.0
}
