package io.cloudx.sdk.internal.httpclient

import al.a_2
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.LogcatHandler

internal fun createLoggingInterceptor() = a_2 { message ->
    CXLogger.d("CloudXHttpClient", message)
}.apply {
    // Body logging is on whenever Logcat logging is not NONE.
    b(
        if (LogcatHandler.minLevel != CloudXLogLevel.NONE)
            a_2.a_3.BODY else a_2.a_3.NONE
    )
    d("Authorization")
}
