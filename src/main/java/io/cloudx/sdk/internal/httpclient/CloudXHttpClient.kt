/*
 * Provides two shared OkHttp clients through ContextSingleton: a plain one and a gzip variant
 * derived from it with newBuilder. The variant inherits the user agent, logging, metrics listener
 * and timeouts.
 */
package io.cloudx.sdk.internal.httpclient

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal object CloudXHttpClient {

    fun instance(context: Context): OkHttpClient = singleton.get(context)

    fun gzipInstance(context: Context): OkHttpClient = gzipSingleton.get(context)

    /**
     * Connection failures are not retried. callTimeout caps the whole call, from connect through
     * read and write, at 30 seconds.
     */
    private val singleton = ContextSingleton { context ->
        OkHttpClient.Builder()
                .addInterceptor(UserAgentInterceptor(UserAgentProvider.instance(context)))
                .addInterceptor(createLoggingInterceptor())
                .eventListenerFactory(MetricsEventListener.factory())
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .callTimeout(30L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build()
    }

    private val gzipSingleton = ContextSingleton { context ->
        instance(context)
                .newBuilder()
                .addNetworkInterceptor(GzipRequestInterceptor())
                .build()
    }
}
