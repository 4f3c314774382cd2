package io.cloudx.sdk.internal.services

import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import standin.server.StandInServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** The stand-in server on a settings file of the test's own, keeping every request its routes get. */
internal class StandInRecorder(settings: String = """{"adUnits": []}""") {
    val server: StandInServer = StandInServer.start(File.createTempFile("settings", ".json").apply { writeText(settings); deleteOnExit() })
    private val requests = CopyOnWriteArrayList<StandInServer.Req>()

    fun url(path: String) = server.baseUrl() + path

    /** Routes [prefix] through [handler], keeping each request. */
    fun route(prefix: String, handler: StandInServer.Handler) = server.route(prefix) { s, r -> requests += r; handler.handle(s, r) }

    fun bodies(prefix: String): List<String> = requests.filter { it.path.startsWith(prefix) }.map { it.body }

    fun json(prefix: String): List<JSONObject> = bodies(prefix).map { JSONObject(it) }

    fun stop() = server.stop()
}

/** Runs the main looper until [condition] holds (fails after 15 s). */
internal fun awaitTrue(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue("timed out", condition())
}
