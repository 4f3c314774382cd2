/*
 * Converts a base64url GPP section payload to a bit string, then reads fixed two-bit opt-out
 * fields by offset into a GppConsent. Each public method decodes independently, and any exception
 * during decoding is logged and turned into a null result. US-National adds fallbacks for fields
 * that cannot be read, while US-CA passes unreadable fields through as null.
 */
package io.cloudx.sdk.internal.privacy

import io.cloudx.sdk.internal.CXLogger

/**
 * Decodes the opt-out fields of US-CA and US-National GPP section payloads into [GppConsent].
 */
internal class UsPrivacyDecoder {

    private val logger = CXLogger.forComponent("UsPrivacyDecoder")

    /**
     * Decodes a US-CA section payload into a [GppConsent].
     */
    fun decodeUsCa(payload: String): GppConsent? {
        return try {
            // Every offset and length below counts characters of this bit string, one character
            // per bit.
            val bits = BitStringUtils.base64UrlToBits(payload)

            GppConsent(
                saleOptOut = bits.readOptOut(US_CA_SALE_OPT_OUT_OFFSET, US_CA_SALE_OPT_OUT_LENGTH),
                sharingOptOut = bits.readOptOut(US_CA_SHARING_OPT_OUT_OFFSET, US_CA_SHARING_OPT_OUT_LENGTH),
            )
        } catch (e: Exception) {
            logger.e("US-CA decode failed", e)
            null
        }
    }

    /**
     * Decodes a US-National section payload into a [GppConsent].
     */
    fun decodeUsNational(payload: String): GppConsent? {
        return try {
            val bits = BitStringUtils.base64UrlToBits(payload)

            // Sale opt-out; defaults to 0 when it cannot be read
            val nationalSale = bits.readOptOut(
                US_NATIONAL_SALE_OPT_OUT_OFFSET,
                US_PRIVACY_OPT_OUT_LENGTH,
            )

            // Sharing opt-out; falls back to the targeted advertising opt-out when it cannot be read
            val nationalSharing = bits.readOptOut(
                US_NATIONAL_SHARING_OPT_OUT_OFFSET,
                US_PRIVACY_OPT_OUT_LENGTH,
            )
            // Read even when sharing is present, but it is used only when the sharing field is
            // null.
            val nationalTargeted = bits.readOptOut(
                US_NATIONAL_TARGETED_OPT_OUT_OFFSET,
                US_PRIVACY_OPT_OUT_LENGTH,
            )

            // With 21 bits, sale (18..19) reads, but sharing and targeted both overrun, so
            // sharingOptOut ends up null.
            GppConsent(
                saleOptOut = nationalSale ?: 0,
                sharingOptOut = nationalSharing ?: nationalTargeted,
            )
        } catch (e: Exception) {
            logger.e("US-National decode failed", e)
            null
        }
    }

    /**
     * Reads a big-endian binary field, so "10" gives 2 and "11" gives 3.
     */
    private fun String.readOptOut(offset: Int, length: Int): Int? {
        // Checking bounds first keeps substring from throwing; a payload of 13 bits gives null for
        // the US-CA sale field at 12..13.
        if (offset + length > this.length) return null
        // Any character other than 0 or 1 makes the result null rather than throwing.
        return this.substring(offset, offset + length).toIntOrNull(2)
    }

    companion object {
        // US-CA
        private const val US_CA_SALE_OPT_OUT_OFFSET = 12
        private const val US_CA_SALE_OPT_OUT_LENGTH = 2
        private const val US_CA_SHARING_OPT_OUT_OFFSET = 14
        private const val US_CA_SHARING_OPT_OUT_LENGTH = 2

        // US National
        private const val US_NATIONAL_SALE_OPT_OUT_OFFSET = 18
        private const val US_NATIONAL_SHARING_OPT_OUT_OFFSET = 20
        private const val US_NATIONAL_TARGETED_OPT_OUT_OFFSET = 22
        private const val US_PRIVACY_OPT_OUT_LENGTH = 2
    }
}
