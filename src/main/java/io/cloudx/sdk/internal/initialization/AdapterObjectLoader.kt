package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/** Finds an adapter's Kotlin `object` by class name; null when the class is absent or no object. */
internal object AdapterObjectLoader {

    @Suppress("UNUSED_PARAMETER")
    fun load(className: String, logger: CloudXLogger, tracker: MetricsTelemetryTracker?): Any? = try {
        Class.forName(className).getField("INSTANCE").get(null)
    } catch (e: ClassNotFoundException) {
        null
    } catch (e: NoSuchFieldException) {
        logger.w("$className is not an object; skipped")
        null
    } catch (e: Throwable) {
        // A class that fails to initialize (e.g. its network SDK is missing) is skipped like an absent one.
        logger.e("Failed to load $className", e)
        null
    }
}
