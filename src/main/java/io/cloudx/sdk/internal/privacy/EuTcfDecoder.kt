/*
 * Decodes a base64url TC string into bits and builds a GppConsent from fixed bit positions. Two
 * adjacent bits at PURPOSE_CONSENT_OFFSET supply the first two fields, and a vendor consent flag
 * is computed for the configured vendorId. For the vendor check, the string must reach
 * VENDOR_CONSENT_OFFSET and the 16-bit maximum vendor ID must be at least vendorId; the encoding
 * bit then chooses a bitfield or a range lookup. An exception in decode yields null, while one
 * during vendor parsing yields false, so a readable string with a broken vendor section still
 * returns a result with vendorConsent false.
 */
package io.cloudx.sdk.internal.privacy

import io.cloudx.sdk.internal.CXLogger

/**
 * Decoder for EU TCF (Transparency & Consent Framework) strings.
 *
 * Parses IAB TC Strings to extract purpose 1 and 2 consent and vendor consent information.
 * Supports both BitField and Range encoding for vendor consent data.
 */
internal class EuTcfDecoder(
    private val vendorId: Int
) {
    private val logger = CXLogger.forComponent("EuTcfDecoder")

    companion object {
        private const val MAX_VENDOR_ID_OFFSET = 213
        private const val MAX_VENDOR_ID_LENGTH = 16
        private const val PURPOSE_CONSENT_OFFSET = 152
        private const val ENCODING_TYPE_OFFSET = 229
        private const val VENDOR_CONSENT_OFFSET = 230
    }

    /**
     * Decode a TCF consent string.
     *
     * @param tcString TC String to decode
     * @return GppConsent with purpose 1 and 2 consent and vendor consent, or null if decoding fails
     */
    fun decode(tcString: String): GppConsent? {
        return try {
            val bitString = BitStringUtils.base64UrlToBits(tcString)
            logger.d("Decoded TCF bit string length: ${bitString.length} bits")
            // readBit returns false past the end, so a short string gives false for these fields
            // rather than throwing.
            val hasPurpose1Consent = BitStringUtils.readBit(bitString, PURPOSE_CONSENT_OFFSET)
            val hasPurpose2Consent = BitStringUtils.readBit(bitString, PURPOSE_CONSENT_OFFSET + 1)
            val hasVendorConsent = parseVendorConsent(bitString)
            GppConsent(
                purpose1 = hasPurpose1Consent,
                purpose2 = hasPurpose2Consent,
                vendorConsent = hasVendorConsent
            )
        } catch (e: Exception) {
            logger.e("TC string decode failed", e)
            null
        }
    }

    private fun parseVendorConsent(bits: String): Boolean {
        return try {
            if (bits.length < VENDOR_CONSENT_OFFSET) {
                logger.e("TCF string too short (${bits.length} bits), missing vendor consent section")
                return false
            }
            // Example: a maximum of 500 with vendorId 755 returns false before the encoding bit is
            // read.
            val maxVendorId = BitStringUtils.readInt(bits, MAX_VENDOR_ID_OFFSET, MAX_VENDOR_ID_LENGTH)
            if (maxVendorId < vendorId) {
                logger.d("Vendor $vendorId is beyond MaxVendorId ($maxVendorId), no consent")
                return false
            }
            // A '1' at this bit selects range encoding, and a '0' selects the bitfield.
            val isRange = BitStringUtils.readBit(bits, ENCODING_TYPE_OFFSET)
            if (!isRange) {
                parseVendorConsentBitField(bits)
            } else {
                parseVendorConsentRange(bits)
            }
        } catch (e: Exception) {
            logger.e("Failed to parse vendor consent", e)
            false
        }
    }

    private fun parseVendorConsentBitField(bits: String): Boolean {
        // The vendor's bit sits at 229 + vendorId. For example, vendorId 10 is read from bit 239.
        val vendorConsentOffset = ENCODING_TYPE_OFFSET + vendorId
        if (vendorConsentOffset >= bits.length) {
            logger.e("BitField too short for vendor $vendorId")
            return false
        }
        return BitStringUtils.readBit(bits, vendorConsentOffset)
    }

    /**
     * Layout walked here: a 12-bit entry count, then for each entry a flag bit followed by either
     * one 16-bit ID or a 16-bit start and end. Bounds are checked before every read, so a
     * truncated string returns false and the first match returns true.
     */
    private fun parseVendorConsentRange(bits: String): Boolean {
        var offset = ENCODING_TYPE_OFFSET + 1
        if (offset + 12 > bits.length) {
            logger.e("Range encoding too short, missing NumEntries")
            return false
        }
        val numEntries = BitStringUtils.readInt(bits, ENCODING_TYPE_OFFSET + 1, 12)
        offset += 12
        // repeat is inline, so the returns inside it exit parseVendorConsentRange itself, not just
        // the current iteration.
        repeat(numEntries) { entryIdx ->
            if (offset + 1 > bits.length) {
                logger.e("Range encoding too short at entry $entryIdx")
                return false
            }
            val isRangeEntry = BitStringUtils.readBit(bits, offset++)
            if (!isRangeEntry) {
                if (offset + 16 > bits.length) {
                    logger.e("Range encoding too short for single vendor ID")
                    return false
                }
                val startId = BitStringUtils.readInt(bits, offset, 16)
                offset += 16
                if (startId == vendorId) {
                    return true
                }
            } else {
                if (offset + 32 > bits.length) {
                    logger.e("Range encoding too short for vendor range")
                    return false
                }
                val startId = BitStringUtils.readInt(bits, offset, 16)
                val endId = BitStringUtils.readInt(bits, offset + 16, 16)
                offset += 32
                // The range is inclusive at both ends. Example: 100..200 matches vendors 100 and
                // 200.
                if (vendorId in startId..endId) {
                    return true
                }
            }
        }
        return false
    }
}
