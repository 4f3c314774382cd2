package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.Response

/**
 * HTTP interceptor that adds the User-Agent header to all requests.
 *
 * @param provider User-Agent provider to use
 */
internal class UserAgentInterceptor(
    private val provider: UserAgentProvider
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any User-Agent already set on the request, so every request carries
        // the provider's value.
        val requestWithUA = chain.request().newBuilder()
            .header("User-Agent", provider.userAgent)
            .build()

        return chain.proceed(requestWithUA)
    }
}
