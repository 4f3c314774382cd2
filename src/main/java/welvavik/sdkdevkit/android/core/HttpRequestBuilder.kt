/*
 * Sets a per-request timeout through the HttpTimeout plugin, which the shared client installs.
 */
package welvavik.sdkdevkit.android.core

import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder

fun HttpRequestBuilder.requestTimeoutMillis(millis: Long) {
    timeout {
        requestTimeoutMillis = millis
    }
}
