package io.cloudx.sdk.internal.httpclient

import bl.e_2
import bl.f_2
import bl.q_2
import bl.x_2
import lk.a0_2
import lk.b0_2
import lk.v_2
import lk.w_2

internal class GzipRequestInterceptor : v_2 {

    override fun intercept(chain: v_2.a_2): b0_2 {
        val originalRequest = chain.request()
        // When a() yields null, the request is forwarded untouched.
        val body = originalRequest.a() ?: return chain.a(originalRequest)

        // A request that already names a Content-Encoding is sent as is, so its body is never
        // encoded twice.
        if (originalRequest.d("Content-Encoding") != null) return chain.a(originalRequest)

        // The whole body is compressed in memory up front so that Content-Length can be the
        // compressed size.
        val gzipBody = gzip(body)

        val newRequest = originalRequest.i()
                .g("Content-Encoding", "gzip")
                .g("Content-Length", gzipBody.contentLength().toString())
                .i(originalRequest.h(), gzipBody)
                .b()

        return chain.a(newRequest)
    }

    private fun gzip(body: a0_2): a0_2 {
        val buffer = e_2()
        x_2.c(q_2(buffer)).use { gzipSink: f_2 ->
            body.writeTo(gzipSink)
        }

        val gzipLength = buffer.S()

        return object : a0_2() {
            // Only the encoding changes; the original media type is kept.
            override fun contentType(): w_2? = body.contentType()

            override fun contentLength(): Long = gzipLength

            override fun writeTo(sink: f_2) {
                // A clone is written so the buffer is not drained and the body can be written
                // again.
                sink.e(buffer.clone())
            }
        }
    }
}
