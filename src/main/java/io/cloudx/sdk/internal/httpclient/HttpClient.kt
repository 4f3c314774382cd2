package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.logging.HttpLoggingInterceptor
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.LogcatHandler

internal fun createLoggingInterceptor(): Interceptor {
    val logging = HttpLoggingInterceptor { message ->
        CXLogger.d("CloudXHttpClient", message)
    }.apply { redactHeader("Authorization") }
    return Interceptor { chain ->
        // Body logging is on whenever Logcat logging is not NONE, as it stands at each request.
        logging.level = if (LogcatHandler.minLevel != CloudXLogLevel.NONE)
            HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        logging.intercept(chain)
    }
}
