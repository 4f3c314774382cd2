package io.cloudx.sdk.internal.httpclient

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton
import java.util.concurrent.TimeUnit
import lk.x_2

internal object CloudXHttpClient {

    fun instance(context: Context): x_2 = singleton.get(context)

    fun gzipInstance(context: Context): x_2 = gzipSingleton.get(context)

    /**
     * Both clients are created lazily per context through ContextSingleton, and the builder
     * settings here apply to every request type.
     */
    private val singleton = ContextSingleton { context ->
        x_2.a_2()
                .a(UserAgentInterceptor(UserAgentProvider.instance(context)))
                .a(createLoggingInterceptor())
                .i(MetricsEventListener.factory())
                .f(15L, TimeUnit.SECONDS)
                .S(30L, TimeUnit.SECONDS)
                .U(30L, TimeUnit.SECONDS)
                .e(30L, TimeUnit.SECONDS)
                .T(false)
                .c()
    }

    /**
     * Derived from instance(context) rather than configured separately, so it starts from the base
     * client's setup and adds the gzip interceptor.
     */
    private val gzipSingleton = ContextSingleton { context ->
        instance(context)
                .B()
                .b(GzipRequestInterceptor())
                .c()
    }
}
