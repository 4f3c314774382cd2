package io.cloudx.sdk.internal.testing

/** Debug settings read from Java system properties; no server host is built in. */
internal object CXDebugConfig {

    object initServer {
        /** The config endpoint, from the system property `cloudx.initServerUrl` (empty when unset). */
        val url: String get() = System.getProperty("cloudx.initServerUrl").orEmpty()
    }
}
