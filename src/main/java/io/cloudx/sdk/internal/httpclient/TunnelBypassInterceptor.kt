package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds `bypass-tunnel-reminder` header to requests targeting localtunnel domains.
 *
 * The header is added for these hosts and their subdomains:
 * - `loca.lt`
 * - `localtunnel.me`
 */
internal class TunnelBypassInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val host = request.url.host.lowercase()

        // The leading dot stops a host like "notloca.lt" from matching. The equality checks cover
        // the bare domains.
        val isTunnel = host.endsWith(".loca.lt") ||
            host == "loca.lt" ||
            host.endsWith(".localtunnel.me") ||
            host == "localtunnel.me"

        return if (isTunnel) {
            // header() replaces any existing value instead of adding a second one.
            val newRequest = request.newBuilder()
                .header("bypass-tunnel-reminder", "1")
                .build()
            chain.proceed(newRequest)
        } else {
            chain.proceed(request)
        }
    }
}
