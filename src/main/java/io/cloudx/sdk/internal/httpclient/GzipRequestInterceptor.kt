/*
 * Gzip-compresses outgoing request bodies at the network layer. Requests without a body, or with a
 * Content-Encoding header already set, pass through unchanged. The whole body is compressed into
 * memory first, so an exact Content-Length can be sent.
 */
package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.GzipSink
import okio.buffer

internal class GzipRequestInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // When body() yields null, the request is forwarded untouched.
        val body = originalRequest.body ?: return chain.proceed(originalRequest)

        // An existing Content-Encoding means the body is already encoded, and compressing it again
        // would double-encode it.
        if (originalRequest.header("Content-Encoding") != null) return chain.proceed(originalRequest)

        val gzipBody = gzip(body)

        val newRequest = originalRequest.newBuilder()
                .header("Content-Encoding", "gzip")
                .header("Content-Length", gzipBody.contentLength().toString())
                .method(originalRequest.method, gzipBody)
                .build()

        return chain.proceed(newRequest)
    }

    private fun gzip(body: RequestBody): RequestBody {
        val buffer = Buffer()
        // use closes the GzipSink, which flushes and writes the gzip trailer. buffer.size is only
        // final after that.
        GzipSink(buffer).buffer().use { gzipSink: BufferedSink ->
            body.writeTo(gzipSink)
        }

        val gzipLength = buffer.size

        return object : RequestBody() {
            override fun contentType(): MediaType? = body.contentType()

            override fun contentLength(): Long = gzipLength

            override fun writeTo(sink: BufferedSink) {
                // writeAll drains its source, so writing a clone lets writeTo run more than once
                // without emptying the compressed bytes.
                sink.writeAll(buffer.clone())
            }
        }
    }
}
