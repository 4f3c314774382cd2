package io.cloudx.sdk

/** Log levels in rising [priority]; NONE is above all and silences output. */
enum class CloudXLogLevel(val priority: Int) {
    VERBOSE(2), DEBUG(3), INFO(4), WARN(5), ERROR(6), NONE(Int.MAX_VALUE)
}

interface CloudXLogger {
    fun d(message: String, throwable: Throwable? = null)
    fun w(message: String, throwable: Throwable? = null)
    fun e(message: String, throwable: Throwable? = null)
    fun i(message: String, throwable: Throwable? = null)
    fun v(message: String, throwable: Throwable? = null)
}
