/*
 * Checks four library classes on their own. The file and network bridges consult the system
 * properties safedk.files.disabled and safedk.network.disabled before acting. The
 * ApsExternalUserIdPayload builder filters external ids against a raw JSON block list. The ixnedor
 * config classes must compare by content. The tests set these properties, so the @After method
 * clears both, and the next test starts with both gates unset.
 */
package com.melneren.ballmayhem

import com.amazon.device.ads.ApsExternalUserIdPayload
import com.ixnedor.sdk.ads.external.config.AdUnitConfig
import com.ixnedor.sdk.ads.external.config.ExternalAdConfig
import com.ixnedor.sdk.ads.external.config.ExternalConfig
import com.safedk.android.internal.partials.VoodooAdsFilesBridge
import com.safedk.android.internal.partials.VoodooAdsNetworkBridge
import ids.ExternalUserId
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class LibraryClassesTest {
    @After
    fun gatesOn() {
        System.clearProperty("safedk.files.disabled")
        System.clearProperty("safedk.network.disabled")
    }

    @Test
    fun fileBridgePassesCallsThroughUntilItsGateIsOff() {
        // The temp file holds the single character x, so the first read through the bridge's
        // stream must return its code, 120.
        val file = File.createTempFile("bridge", ".txt").apply { writeText("x") }
        assertTrue(VoodooAdsFilesBridge.fileExists(file))
        VoodooAdsFilesBridge.fileInputStreamCtor(file.path).use { assertEquals('x'.code, it.read()) }
        // The same existing file is reported as absent once the property is set, so the gate is
        // read at call time, not fixed at the first call.
        System.setProperty("safedk.files.disabled", "com.bridano")
        assertFalse(VoodooAdsFilesBridge.fileExists(file))
        // Denied before any file is opened: the bare exception, not the constructor's.
        val denied = runCatching { VoodooAdsFilesBridge.fileInputStreamCtor(file.path + ".missing") }.exceptionOrNull()
        assertTrue(denied is FileNotFoundException && denied.message == null)
    }

    @Test
    fun networkBridgeDeniesConnectionsWithItsGateOff() {
        System.setProperty("safedk.network.disabled", "com.bridano")
        // The assertion expects the bridge's own IOException message, not an error from a socket
        // reaching the loopback port.
        val denied = runCatching { VoodooAdsNetworkBridge.urlOpenConnection(URL("http://127.0.0.1:8/")) }.exceptionOrNull()
        assertEquals("Network access denied.", (denied as IOException).message)
    }

    /**
     * Builds a payload from a fixed id list and a raw block-list string. Either source may return
     * null, which payload(null, null) below exercises.
     */
    private fun payload(ids: List<ExternalUserId>?, blockList: String?) = ApsExternalUserIdPayload(
        object : ApsExternalUserIdPayload.ExternalIdsSource { override fun get() = ids },
        object : ApsExternalUserIdPayload.BlockListSource { override fun getRawBlockList() = blockList }).build()

    @Test
    fun apsPayloadForwardsTheIdsOutsideTheBlockList() {
        val ids = listOf(ExternalUserId("a.com", "1"), ExternalUserId("b.com", "2"), ExternalUserId(null, "3"))
        val eids = (payload(ids, "[\"b.com\"]")["user"] as JSONObject).getJSONObject("ext").getJSONArray("eids")
        // With b.com blocked, the expected sources are a.com and null. optString gives an empty
        // string for a missing source, and ifEmpty turns it back to null, so the id without a
        // source also passes.
        assertEquals(listOf("a.com", null), (0 until eids.length()).map { eids.getJSONObject(it).optString("source").ifEmpty { null } })
        // When every id is blocked, or there are no ids and no block list, the built object has no
        // user entry at all.
        assertTrue(payload(ids.take(2), "[\"a.com\",\"b.com\"]").isEmpty())
        assertTrue(payload(null, null).isEmpty())
        // A block list that is not JSON blocks nothing: all three ids come through, the one with a
        // null source included.
        assertEquals(3, ((payload(ids, "not json")["user"] as JSONObject).getJSONObject("ext").getJSONArray("eids")).length())
    }

    @Test
    fun ixnedorConfigsCompareByContent() {
        fun config(key: String) = ExternalConfig().apply {
            googleads = ExternalAdConfig().apply {
                mapping = mapOf("tag" to AdUnitConfig().apply { adUnitId = "unit"; keyValues = mapOf("k" to key) })
            }
        }
        // Two configs built separately from the same nested values must be equal and hash alike.
        // Equality therefore reaches through googleads, its mapping and each AdUnitConfig, and
        // changing one keyValues entry breaks it.
        assertEquals(config("v"), config("v"))
        assertEquals(config("v").hashCode(), config("v").hashCode())
        assertNotEquals(config("v"), config("w"))
        // A freshly built ExternalConfig has no googleads section.
        assertNull(ExternalConfig().googleads)
    }
}
