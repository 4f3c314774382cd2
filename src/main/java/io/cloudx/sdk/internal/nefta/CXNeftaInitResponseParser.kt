/*
 * Turns a 200 Nefta init body into a success carrying its nuid.
 */
package io.cloudx.sdk.internal.nefta

import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import org.json.JSONObject

/**
 * Parse successful Nefta response.
 */
internal fun parseInitResponse(json: String): CXResult<CXNeftaInitResponse> {
    // A missing nuid yields an empty nuid; malformed JSON throws instead.
    val nuid = JSONObject(json).optString("nuid", "")
    return CXNeftaInitResponse(nuid).toSuccess()
}
