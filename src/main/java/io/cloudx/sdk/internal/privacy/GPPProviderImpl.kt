/*
 * Reads a GPP string and a list of section IDs from IAB shared preferences and decodes EU TCF or
 * US privacy sections from them. The string is split on "~", and each section payload is matched
 * to its ID by position in the sorted, de-duplicated ID list. The payload then goes to an EU TCF
 * decoder built for vendorId or to a US-privacy decoder. Each public method reads preferences
 * again, so stored values are not cached between calls; read and parse failures are logged and
 * give null.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/**
 * Reads the IAB GPP string and section IDs from shared preferences and decodes the
 * EU TCF (sid=2), US-CA (sid=8) and US-National (sid=7) sections.
 *
 * Vendor ID defaults to 1510; pass an explicit [vendorId] to check consent for another vendor.
 */
internal class GPPProviderImpl(
    private val sharedPrefs: SharedPreferences,
    private val vendorId: Int = CLOUDX_VENDOR_ID,
) : GPPProvider {

    private val logger: CloudXLogger = CXLogger.forComponent("GPPProvider")
    /**
     * Vendor consent in decoded EU TCF sections is checked for this instance's vendorId.
     */
    private val euTcfDecoder = EuTcfDecoder(vendorId)
    private val usPrivacyDecoder = UsPrivacyDecoder()

    /**
     * Accepts "_" or "," between IDs, drops tokens that are not integers, then de-duplicates and
     * sorts: " 8_2,x,2 " gives [2, 8]. Sorting matters because selectSectionPayload matches
     * payloads to IDs by index. A missing, blank or wholly unparseable value gives null, never an
     * empty list.
     */
    override fun gppSid(): List<Int>? = try {
        sharedPrefs.getString(GPP_SID_KEY, null)
            ?.takeIf { it.isNotBlank() }
            ?.let { raw ->
                raw.trim()
                    .split(GPP_SID_SEPARATOR_REGEX)
                    .mapNotNull { it.trim().toIntOrNull() }
                    .distinct()
                    .sorted()
            }
            ?.takeIf { it.isNotEmpty() }
    } catch (e: Exception) {
        // SharedPreferences.getString throws when the key holds a non-string value; that case ends
        // here and gives null.
        logger.e("Failed to read or parse GPP SID", e)
        null
    }

    override fun gppString(): String? = try {
        sharedPrefs.getString(GPP_STRING_KEY, null)
            ?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        logger.e("Failed to read GPP string", e)
        null
    }

    /**
     * With no target, only the US sections are tried, and EU TCF is ignored. A result that
     * requires PII removal wins, with US-CA checked first. Otherwise the last decoded result wins,
     * which is US-National whenever both decode.
     */
    override fun decodeGpp(target: GppTarget?): GppConsent? {
        val gppStr = gppString() ?: return null
        val sids = gppSid() ?: return null

        if (target == null) {
            val usCa = decodeSection(gppStr, sids, SID_US_CA) { usPrivacyDecoder.decodeUsCa(it) }
            val usNat = decodeSection(gppStr, sids, SID_US_NATIONAL) { usPrivacyDecoder.decodeUsNational(it) }
            val results = listOfNotNull(usCa, usNat)
            return results.firstOrNull { it.requiresPiiRemoval() } ?: results.lastOrNull()
        }

        return when (target) {
            GppTarget.EU_TCF -> decodeSection(gppStr, sids, SID_EU_TCF) { euTcfDecoder.decode(it) }
            GppTarget.US_CA -> decodeSection(gppStr, sids, SID_US_CA) { usPrivacyDecoder.decodeUsCa(it) }
            GppTarget.US_NATIONAL -> decodeSection(gppStr, sids, SID_US_NATIONAL) { usPrivacyDecoder.decodeUsNational(it) }
        }
    }

    /**
     * Gives the raw EU TCF section payload, with anything from the first '.' removed, without
     * decoding it.
     */
    override fun extractTcStringFromGpp(): String? {
        val gppStr = gppString() ?: return null
        val sids = gppSid() ?: return null
        if (!sids.contains(SID_EU_TCF)) return null
        return selectSectionPayload(gppStr, sids, SID_EU_TCF)
    }

    /**
     * Applies the same cut at the first '.' as selectSectionPayload, so raw TCF strings and GPP
     * sections reach the decoder in the same form.
     */
    override fun decodeTcString(tcString: String): GppConsent? =
        euTcfDecoder.decode(tcString.substringBefore('.'))

    private fun decodeSection(
        gppStr: String,
        sids: List<Int>,
        sid: Int,
        decoder: (String) -> GppConsent?,
    ): GppConsent? {
        if (sid !in sids) return null
        val payload = selectSectionPayload(gppStr, sids, sid) ?: return null
        return decoder(payload)
    }

    /**
     * The first "~" part is the header, and the rest line up one-to-one with sidsSorted. For
     * example, "H~A~B" with [2, 8] gives "B" for sid 8. Blank parts are removed first, so "H~~A"
     * counts as one payload. Any mismatch in count returns null instead of guessing a position.
     */
    private fun selectSectionPayload(gppStr: String, sidsSorted: List<Int>, sid: Int): String? {
        val parts = gppStr.split(GPP_STRING_SEPARATOR).filter { it.isNotBlank() }
        if (parts.size < 2) {
            logger.e("Malformed GPP string: expected at least 2 parts (header + sections), got ${parts.size}")
            return null
        }
        val payloads = parts.drop(1)
        if (payloads.size != sidsSorted.size) {
            logger.e("GPP string mismatch: ${sidsSorted.size} SIDs but ${payloads.size} section payloads")
            return null
        }
        val idx = sidsSorted.indexOf(sid)
        if (idx == -1) {
            logger.d("SID $sid not present in GPP string")
            return null
        }
        if (idx !in payloads.indices) {
            logger.e("SID index $idx out of bounds for ${payloads.size} payloads")
            return null
        }
        return payloads[idx].substringBefore('.')
    }

    companion object {
        private const val CLOUDX_VENDOR_ID = 1510

        private const val GPP_STRING_KEY = "IABGPP_HDR_GppString"
        private const val GPP_SID_KEY = "IABGPP_GppSID"
        private const val GPP_STRING_SEPARATOR = "~"
        /**
         * Lets "2_8" and "2,8" parse the same.
         */
        private val GPP_SID_SEPARATOR_REGEX = Regex("[_,]")
        private val SID_EU_TCF = 2
        private val SID_US_CA = 8
        private val SID_US_NATIONAL = 7

        fun create(context: Context): GPPProviderImpl =
            GPPProviderImpl(createIabSharedPreferences(context))
    }
}
