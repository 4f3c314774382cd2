package welvavik.sdkdevkit.android.core

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.serialization.kotlinx.json.json

internal var httpLogger: Logger? = null

private val instance by lazy {
    HttpClient {
        install(UserAgent) {
            agent = UserAgentService().invoke()
        }

        install(ContentNegotiation) {
            json()
        }

        // Needed so per-request timeouts set through requestTimeoutMillis are applied.
        install(HttpTimeout)

        // Request/response logging is only enabled when a logger has been set
        httpLogger?.let {
            install(Logging) {
                logger = it
                level = LogLevel.BODY
            }
        }
    }
}

/**
 * This is the global instance of the HTTP client used to make HTTP requests
 * within the SDK.
 */
fun httpClientInstance(): HttpClient = instance

/**
 * Takes effect only if called before the first httpClientInstance() call, because the client is
 * built once and reads httpLogger at that moment.
 */
fun setHttpLogger(logger: Logger?) {
    httpLogger = logger
}
