/*
 * Sends a Volley string request whose success callback gets the response headers along with the
 * decoded body. Volley calls parseNetworkResponse with the raw response, which decodes the bytes
 * with the charset named in the headers and stores the header map in responseHeaders. Volley then
 * calls deliverResponse, which passes the text and that stored map to the package-private
 * Listener, so the field only holds a useful value after parsing has run. Each Volley call and
 * field read made while parsing goes through a static wrapper that logs it, times it with
 * StartTimeStats and returns early when the com.android.volley SDK is disabled.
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

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class StringRequestWithHeaders  extends StringRequest {
    /**
     * Written by parseNetworkResponse and read by deliverResponse; it is assigned only after
     * decoding succeeds, so it stays null until a response has been decoded.
     */
    private Map<String, String> responseHeaders ;
    Listener listener;
    public StringRequestWithHeaders(int method, String url, Listener listener,
                                    Response.ErrorListener errorListener) {
        // No StringRequest listener is passed, because deliverResponse is overridden and never
        // calls the superclass, so successes go only to the Listener field while errors still
        // reach errorListener.
        super(method, url, null,  errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsedString;
        try {
            // The charset comes from the charset parameter of Content-Type, with UTF-8 as the
            // default: "text/html; charset=ISO-8859-1" decodes the bytes as ISO-8859-1, and plain
            // "application/json" decodes them as UTF-8. An unsupported charset name makes the
            // String constructor throw, and the catch turns that into a ParseError.
            parsedString = new String(safedk_getField_ArrayB_data_dad6237b526a60426e493f83764eae4b(response),
                    safedk_HttpHeaderParser_parseCharset_ccc58f62907754e33a7a56dcf40b58bf(safedk_getField_Map_headers_4c81249eafc6098f803b8ce3f5a8e189(response),"UTF-8"));
            // Saved only after decoding succeeds, so a failed decode leaves the field unchanged
            // and no success is delivered.
            responseHeaders = safedk_getField_Map_headers_4c81249eafc6098f803b8ce3f5a8e189(response);
            // The cache entry built from headers such as Cache-Control and ETag lets Volley store
            // this response for later cache hits.
            return safedk_Response_success_26912e6f3725605e7e326be64474c269(parsedString,
                    safedk_HttpHeaderParser_parseCacheHeaders_263123a2a0915283ad1a28b3b7c4e60d(response));
        } catch (UnsupportedEncodingException e) {
            // An error response makes Volley hand the ParseError to errorListener instead of
            // calling deliverResponse.
            return safedk_Response_error_659b372ce4b56cdd7efe889c54af6f2b(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        // Volley calls this only after parseNetworkResponse returned a success, so responseHeaders
        // holds that response's headers.
        listener.onResponse(response, responseHeaders);
    }

    // SafeDK wrappers: each Volley access is measured and skipped (empty result) when the SDK is disabled.
    public static Cache.Entry safedk_HttpHeaderParser_parseCacheHeaders_263123a2a0915283ad1a28b3b7c4e60d(NetworkResponse response) {
        // Each wrapper passes the same descriptor string to startMeasure and stopMeasure, so an
        // edit to one must be matched in the other; stopMeasure is reached only when the wrapped
        // call returns normally.
        Logger.d("Volley|SafeDK: Call> Lcom/android/volley/toolbox/HttpHeaderParser;->parseCacheHeaders(Lcom/android/volley/NetworkResponse;)Lcom/android/volley/Cache$Entry;");
        if (!DexBridge.isSDKEnabled("com.android.volley")) {
            // Response.success treats a null cache entry as "do not cache".
            return null;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.android.volley",
                "Lcom/android/volley/toolbox/HttpHeaderParser;->parseCacheHeaders(Lcom/android/volley/NetworkResponse;)Lcom/android/volley/Cache$Entry;");
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
        stats.stopMeasure("Lcom/android/volley/toolbox/HttpHeaderParser;->parseCacheHeaders(Lcom/android/volley/NetworkResponse;)Lcom/android/volley/Cache$Entry;");
        return entry;
    }

    public static String safedk_HttpHeaderParser_parseCharset_ccc58f62907754e33a7a56dcf40b58bf(Map headers, String defaultCharset) {
        Logger.d("Volley|SafeDK: Call> Lcom/android/volley/toolbox/HttpHeaderParser;->parseCharset(Ljava/util/Map;Ljava/lang/String;)Ljava/lang/String;");
        if (!DexBridge.isSDKEnabled("com.android.volley")) {
            // When the SDK is disabled the result comes from DexBridge.generateEmptyObject for the
            // String descriptor, not from defaultCharset.
            return (String) DexBridge.generateEmptyObject("Ljava/lang/String;");
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.android.volley",
                "Lcom/android/volley/toolbox/HttpHeaderParser;->parseCharset(Ljava/util/Map;Ljava/lang/String;)Ljava/lang/String;");
        String charset = HttpHeaderParser.parseCharset(headers, defaultCharset);
        stats.stopMeasure("Lcom/android/volley/toolbox/HttpHeaderParser;->parseCharset(Ljava/util/Map;Ljava/lang/String;)Ljava/lang/String;");
        return charset;
    }

    public static Response safedk_Response_error_659b372ce4b56cdd7efe889c54af6f2b(VolleyError error) {
        Logger.d("Volley|SafeDK: Call> Lcom/android/volley/Response;->error(Lcom/android/volley/VolleyError;)Lcom/android/volley/Response;");
        if (!DexBridge.isSDKEnabled("com.android.volley")) {
            return null;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.android.volley",
                "Lcom/android/volley/Response;->error(Lcom/android/volley/VolleyError;)Lcom/android/volley/Response;");
        Response result = Response.error(error);
        stats.stopMeasure("Lcom/android/volley/Response;->error(Lcom/android/volley/VolleyError;)Lcom/android/volley/Response;");
        return result;
    }

    public static Response safedk_Response_success_26912e6f3725605e7e326be64474c269(Object result, Cache.Entry cacheEntry) {
        Logger.d("Volley|SafeDK: Call> Lcom/android/volley/Response;->success(Ljava/lang/Object;Lcom/android/volley/Cache$Entry;)Lcom/android/volley/Response;");
        if (!DexBridge.isSDKEnabled("com.android.volley")) {
            return null;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.android.volley",
                "Lcom/android/volley/Response;->success(Ljava/lang/Object;Lcom/android/volley/Cache$Entry;)Lcom/android/volley/Response;");
        Response response = Response.success(result, cacheEntry);
        stats.stopMeasure("Lcom/android/volley/Response;->success(Ljava/lang/Object;Lcom/android/volley/Cache$Entry;)Lcom/android/volley/Response;");
        return response;
    }

    public static byte[] safedk_getField_ArrayB_data_dad6237b526a60426e493f83764eae4b(NetworkResponse response) {
        Logger.d("Volley|SafeDK: Field> Lcom/android/volley/NetworkResponse;->data:[B");
        if (!DexBridge.isSDKEnabled("com.android.volley")) {
            // When the SDK is disabled, the bytes come from DexBridge for the byte-array
            // descriptor and response.data is never read.
            return (byte[]) DexBridge.generateEmptyObject("[B");
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.android.volley", "Lcom/android/volley/NetworkResponse;->data:[B");
        byte[] data = response.data;
        stats.stopMeasure("Lcom/android/volley/NetworkResponse;->data:[B");
        return data;
    }

    public static Map safedk_getField_Map_headers_4c81249eafc6098f803b8ce3f5a8e189(NetworkResponse response) {
        Logger.d("Volley|SafeDK: Field> Lcom/android/volley/NetworkResponse;->headers:Ljava/util/Map;");
        if (!DexBridge.isSDKEnabled("com.android.volley")) {
            // In the disabled case this generated map, not response.headers, is what goes to
            // parseCharset and into responseHeaders.
            return (Map) DexBridge.generateEmptyObject("Ljava/util/Map;");
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.android.volley", "Lcom/android/volley/NetworkResponse;->headers:Ljava/util/Map;");
        Map<String, String> headers = response.headers;
        stats.stopMeasure("Lcom/android/volley/NetworkResponse;->headers:Ljava/util/Map;");
        return headers;
    }

    /**
     * Package-private, so only code in this package can implement it.
     */
    interface Listener{
        public void onResponse(String response, Map<String, String> headers);
    }
}
