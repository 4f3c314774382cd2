/*
 * Checks under Robolectric how MetaRequest and StringRequestWithHeaders parse a NetworkResponse
 * built by hand. The tests cover decoding the body with the charset named in Content-Type, copying
 * the headers into the result, and returning a ParseError for a body that is not JSON. The
 * requests use loopback URLs and are never queued; parseNetworkResponse is called on them
 * directly.
 */
package com.bravotra.sdk.javascriptengine

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Response
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VolleyRequestsTest {
    private fun response(body: ByteArray, contentType: String) = NetworkResponse(body, mapOf("Content-Type" to contentType))

    private fun meta(response: NetworkResponse): Response<String> =
        MetaRequest(0, "http://127.0.0.1:8/meta", {}, {}).parseNetworkResponse(response)

    @Test
    fun metaRequestDecodesByTheCharsetAndAddsTheHeaders() {
        // The body is encoded in ISO-8859-1, where é is a single byte that is not valid UTF-8.
        // Getting "café" back therefore shows the charset from the header was used. The result
        // also gains a "headers" object holding Content-Type.
        val latin = meta(response("{\"name\":\"café\"}".toByteArray(Charsets.ISO_8859_1), "application/json; charset=ISO-8859-1"))
        val json = JSONObject(latin.result)
        assertEquals("café", json.getString("name"))
        assertEquals("application/json; charset=ISO-8859-1", json.getJSONObject("headers").getString("Content-Type"))
        // This Content-Type has no charset, and the UTF-8 bytes still decode to "café".
        val utf8 = meta(response("{\"name\":\"café\"}".toByteArray(), "application/json"))
        assertEquals("café", JSONObject(utf8.result).getString("name"))
    }

    @Test
    fun metaRequestGivesAParseErrorForABodyThatIsNoJson() {
        val result = meta(response("<html/>".toByteArray(), "text/html"))
        assertTrue(result.error is ParseError)
    }

    @Test
    fun stringRequestWithHeadersHandsBodyAndHeadersToItsListener() {
        var got: Pair<String, Map<String, String>>? = null
        val request = StringRequestWithHeaders(0, "http://127.0.0.1:8/js", { body, headers -> got = body to headers }, {})
        val parsed = request.parseNetworkResponse(response("ça".toByteArray(Charsets.ISO_8859_1), "text/plain; charset=ISO-8859-1"))
        // No request queue runs in this test, so the parsed result is delivered by hand. The
        // listener then receives the decoded body together with the response headers.
        request.deliverResponse(parsed.result)
        assertEquals("ça", got!!.first)
        assertEquals("text/plain; charset=ISO-8859-1", got!!.second["Content-Type"])
    }
}
