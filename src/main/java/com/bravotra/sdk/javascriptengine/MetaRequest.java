/*
 * Wraps a Volley string request so that a response body that parses as a JSON object is handed on
 * as JSON text with the response headers added under a "headers" key. parseNetworkResponse reads
 * the raw bytes and header map, decodes and parses them, and builds either a success response
 * carrying the cache entry or a ParseError. Each Volley call and field read in that path goes
 * through a static wrapper below. Each wrapper logs the call, checks whether Volley is enabled
 * through DexBridge, and either returns a fallback or times the real call with StartTimeStats.
 */
package com.bravotra.sdk.javascriptengine;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.util.Map;

import org.json.JSONObject;

public class MetaRequest extends StringRequest {
    /**
     * Package-private, so only code in this package can create the request; all four arguments go
     * to StringRequest unchanged.
     */
    MetaRequest(final int method, final String url, final Response.Listener<String> responseListener, final Response.ErrorListener errorListener) {
        super(method, url, responseListener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        JSONObject json;
        try {
            // The charset comes from the charset parameter of the Content-Type header, and "utf-8"
            // is used when none is given; an unknown charset name makes the String constructor
            // throw, and the catch below turns that into a ParseError.
            String body = new String(safedk_getField_ArrayB_data_dad6237b526a60426e493f83764eae4b(response),
                    safedk_HttpHeaderParser_parseCharset_ccc58f62907754e33a7a56dcf40b58bf(safedk_getField_Map_headers_4c81249eafc6098f803b8ce3f5a8e189(response), "utf-8"));

            // The body must be a JSON object: a JSON array, plain text or an empty body throws
            // JSONException here.
            json = new JSONObject(body);
            // put replaces any "headers" key the body already had. For example, body {"a":1} with
            // header Content-Type: application/json becomes
            // {"a":1,"headers":{"Content-Type":"application/json"}}.
            json.put("headers", new JSONObject(safedk_getField_Map_headers_4c81249eafc6098f803b8ce3f5a8e189(response)));
        } catch (Exception e) {
            // Any Exception from decoding, parsing or copying the headers ends up here, so the
            // error listener gets a ParseError that wraps the cause.
            return safedk_Response_error_659b372ce4b56cdd7efe889c54af6f2b(new ParseError(e));
        }
        // This call sits outside the try, so an exception from parseCacheHeaders or success is not
        // turned into a ParseError. The returned string is the rebuilt JSON, not the raw body.
        return safedk_Response_success_26912e6f3725605e7e326be64474c269(json.toString(),
                safedk_HttpHeaderParser_parseCacheHeaders_263123a2a0915283ad1a28b3b7c4e60d(response));
    }

    /**
     * Logs the call signature, and when Volley is disabled returns null with no Cache.Entry.
     * Otherwise it records time between startMeasure and stopMeasure, keyed by the same signature
     * string. The other wrappers below follow this same pattern.
     */
    public static Cache.Entry safedk_HttpHeaderParser_parseCacheHeaders_263123a2a0915283ad1a28b3b7c4e60d(NetworkResponse response) {
        Logger.d("Volley|SafeDK: Call> Lcom/android/volley/toolbox/HttpHeaderParser;->parseCacheHeaders(Lcom/android/volley/NetworkResponse;)Lcom/android/volley/Cache$Entry;");
        if (!DexBridge.isSDKEnabled("com.android.volley")) {
            return null;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.android.volley",
                "Lcom/android/volley/toolbox/HttpHeaderParser;->parseCacheHeaders(Lcom/android/volley/NetworkResponse;)Lcom/android/volley/Cache$Entry;");
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
        instance.stopMeasure("Lcom/android/volley/toolbox/HttpHeaderParser;->parseCacheHeaders(Lcom/android/volley/NetworkResponse;)Lcom/android/volley/Cache$Entry;");
        return entry;
    }

    public static String safedk_HttpHeaderParser_parseCharset_ccc58f62907754e33a7a56dcf40b58bf(Map headers, String defaultCharset) {
        Logger.d("Volley|SafeDK: Call> Lcom/android/volley/toolbox/HttpHeaderParser;->parseCharset(Ljava/util/Map;Ljava/lang/String;)Ljava/lang/String;");
        if (!DexBridge.isSDKEnabled("com.android.volley")) {
            // Here the disabled case returns whatever generateEmptyObject builds for String, not
            // null, so the caller still gets a value to pass to the String constructor.
            return (String) DexBridge.generateEmptyObject("Ljava/lang/String;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.android.volley",
                "Lcom/android/volley/toolbox/HttpHeaderParser;->parseCharset(Ljava/util/Map;Ljava/lang/String;)Ljava/lang/String;");
        String charset = HttpHeaderParser.parseCharset(headers, defaultCharset);
        instance.stopMeasure("Lcom/android/volley/toolbox/HttpHeaderParser;->parseCharset(Ljava/util/Map;Ljava/lang/String;)Ljava/lang/String;");
        return charset;
    }

    public static Response safedk_Response_error_659b372ce4b56cdd7efe889c54af6f2b(VolleyError error) {
        Logger.d("Volley|SafeDK: Call> Lcom/android/volley/Response;->error(Lcom/android/volley/VolleyError;)Lcom/android/volley/Response;");
        // When disabled this returns null, and parseNetworkResponse then hands that null straight
        // back to Volley.
        if (!DexBridge.isSDKEnabled("com.android.volley")) {
            return null;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.android.volley",
                "Lcom/android/volley/Response;->error(Lcom/android/volley/VolleyError;)Lcom/android/volley/Response;");
        Response result = Response.error(error);
        instance.stopMeasure("Lcom/android/volley/Response;->error(Lcom/android/volley/VolleyError;)Lcom/android/volley/Response;");
        return result;
    }

    public static Response safedk_Response_success_26912e6f3725605e7e326be64474c269(Object result, Cache.Entry cacheEntry) {
        Logger.d("Volley|SafeDK: Call> Lcom/android/volley/Response;->success(Ljava/lang/Object;Lcom/android/volley/Cache$Entry;)Lcom/android/volley/Response;");
        // When disabled this returns null, and parseNetworkResponse passes that on as its result.
        if (!DexBridge.isSDKEnabled("com.android.volley")) {
            return null;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.android.volley",
                "Lcom/android/volley/Response;->success(Ljava/lang/Object;Lcom/android/volley/Cache$Entry;)Lcom/android/volley/Response;");
        Response response = Response.success(result, cacheEntry);
        instance.stopMeasure("Lcom/android/volley/Response;->success(Ljava/lang/Object;Lcom/android/volley/Cache$Entry;)Lcom/android/volley/Response;");
        return response;
    }

    public static byte[] safedk_getField_ArrayB_data_dad6237b526a60426e493f83764eae4b(NetworkResponse response) {
        Logger.d("Volley|SafeDK: Field> Lcom/android/volley/NetworkResponse;->data:[B");
        if (!DexBridge.isSDKEnabled("com.android.volley")) {
            // When disabled the byte array comes from generateEmptyObject instead of
            // response.data.
            return (byte[]) DexBridge.generateEmptyObject("[B");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.android.volley", "Lcom/android/volley/NetworkResponse;->data:[B");
        byte[] data = response.data;
        instance.stopMeasure("Lcom/android/volley/NetworkResponse;->data:[B");
        return data;
    }

    /**
     * parseNetworkResponse calls this twice per response, once for the charset and once for the
     * "headers" copy, and each call is logged and timed on its own.
     */
    public static Map safedk_getField_Map_headers_4c81249eafc6098f803b8ce3f5a8e189(NetworkResponse response) {
        Logger.d("Volley|SafeDK: Field> Lcom/android/volley/NetworkResponse;->headers:Ljava/util/Map;");
        if (!DexBridge.isSDKEnabled("com.android.volley")) {
            return (Map) DexBridge.generateEmptyObject("Ljava/util/Map;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.android.volley", "Lcom/android/volley/NetworkResponse;->headers:Ljava/util/Map;");
        Map<String, String> headers = response.headers;
        instance.stopMeasure("Lcom/android/volley/NetworkResponse;->headers:Ljava/util/Map;");
        return headers;
    }
}
