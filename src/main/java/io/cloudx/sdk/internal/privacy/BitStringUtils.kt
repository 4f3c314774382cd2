/*
 * Turns a base64url string into a string of '0'/'1' characters and reads single bits or unsigned
 * integers from it by index. Both readers return false or 0 instead of throwing when the range
 * runs past the end.
 */
package io.cloudx.sdk.internal.privacy

import android.util.Base64

/**
 * Utilities for manipulating bit strings during TC string decoding.
 * Handles Base64URL decoding and bit-level data extraction.
 */
internal object BitStringUtils {

    /**
     * Convert Base64URL (base64url per RFC 4648 §5) encoded TC string to a binary (bit) string.
     *
     * Used internally to parse IAB TC strings for TCF/GPP consent data. Straightforward base64 decoding.
     *
     * @param encoded TC string encoded as Base64URL (uses `-` `_` instead of `+` `/`; padding `=` may be omitted)
     * @return Binary representation as a string of '0' and '1' characters (8 chars per encoded byte)
     */
    fun base64UrlToBits(encoded: String): String {
        // Restore the padding that base64url strips, then let the platform decode URL-safe base64.
        val padded = encoded + "=".repeat((4 - encoded.length % 4) % 4)
        // Padding example: a 6-character input gets (4 - 6 % 4) % 4 = 2 '=' appended, while an
        // 8-character input gets none.
        val bytes = Base64.decode(padded, Base64.URL_SAFE or Base64.NO_WRAP)
        // Masking with 0xFF removes sign extension. A byte of -1 becomes 255, which prints as
        // "11111111", and 5 is padded to "00000101".
        return bytes.joinToString("") { b ->
            (b.toInt() and 0xFF).toString(2).padStart(8, '0')
        }
    }

    /**
     * Read a single bit from a binary string at the given index.
     *
     * @param bits Binary string representation
     * @param index Bit index (0-indexed from left)
     * @return `true` if bit is '1', `false` if '0' or index out of bounds
     */
    fun readBit(bits: String, index: Int): Boolean {
        if (index >= bits.length) return false
        return bits[index] == '1'
    }

    /**
     * Read a multi-bit unsigned integer from a binary string.
     *
     * @param bits Binary string representation
     * @param offset Starting bit index
     * @param length Number of bits to read
     * @return Decoded unsigned integer or 0 if out of bounds
     */
    fun readInt(bits: String, offset: Int, length: Int): Int {
        if (offset + length > bits.length) return 0
        // A range that fits but cannot be parsed as a base-2 Int also yields 0.
        return bits.substring(offset, offset + length).toIntOrNull(2) ?: 0
    }
}
