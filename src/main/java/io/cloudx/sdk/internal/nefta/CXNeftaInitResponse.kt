/*
 * Holds the nuid from a successful Nefta init response.
 */
package io.cloudx.sdk.internal.nefta

data class CXNeftaInitResponse(
    val nuid: String,
)
