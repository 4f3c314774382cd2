// Stand-in for the old Mintegral plugin framework (com.mintegral.msdk.pluginFramework.a and its nested
// a.a): a plugin is built with a service body; the body's static calls act on the body last built.
package com.mintegral.msdk.pluginFramework

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import com.mintegral.msdk.mtgdownload.c

class a(body: com.mintegral.msdk.pluginFramework.a.a) {
    class a(private val handler: c) {
        private val binder = Binder()

        init {
            current = this
        }

        companion object {
            private var current: com.mintegral.msdk.pluginFramework.a.a? = null

            private fun body() = current ?: throw IllegalStateException("no plugin built")

            @JvmStatic
            fun a(): IBinder {
                Log.i("MTGPlugin", "bound")
                return body().binder
            }

            @JvmStatic
            fun b() {
                Log.i("MTGPlugin", "created")
                body()
            }

            @JvmStatic
            fun a(intent: Intent?): Int {
                Log.i("MTGPlugin", "start command ${intent?.action}")
                body().handler.handle(intent)
                return android.app.Service.START_NOT_STICKY
            }

            @JvmStatic
            fun c() {
                Log.i("MTGPlugin", "destroyed")
                body().handler.stop()
                current = null
            }
        }
    }
}
