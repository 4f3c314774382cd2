package io.cloudx.sdk.internal.httpclient

import okhttp3.logging.HttpLoggingInterceptor
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.LogcatHandler

/**
 * Routes OkHttp log lines to CXLogger under the tag "CloudXHttpClient".
 */
internal fun createLoggingInterceptor() = HttpLoggingInterceptor { message ->
    CXLogger.d("CloudXHttpClient", message)
}.apply {
    // The level is fixed when the interceptor is created: full bodies when logcat logging is on,
    // nothing otherwise. Later changes to minLevel have no effect on it.
    setLevel(
        if (LogcatHandler.minLevel != CloudXLogLevel.NONE)
            HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
    )
    redactHeader("Authorization")
}
