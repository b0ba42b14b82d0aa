/*
 * Offers phone validation against Android's phone pattern, word capitalization, and conversion
 * between byte arrays and uppercase hexadecimal text.
 */
package com.veldelia.brite.utils

import android.util.Patterns

class StringUtils {
    companion object {

        fun isPhoneNumberValid(phone: String): Boolean {
            return Patterns.PHONE.matcher(phone).matches()
        }

        fun capitalize(str: String): String {
            // An empty string throws because substring(0, 1) needs one character; "hELLO" becomes
            // "Hello".
            return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase()
        }

        private val HEX_ARRAY = "0123456789ABCDEF".toCharArray()
        fun bytesToHex(bytes: ByteArray): String {
            val hexChars = StringBuffer()
            for (i in bytes.indices) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, whose high and low
                // nibbles 15 and 15 give "FF".
                val v = bytes[i].toInt() and 0xFF
                hexChars.append(HEX_ARRAY[v.ushr(4)])
                hexChars.append(HEX_ARRAY[v and 0x0F])

            }
            return hexChars.toString()
        }

        fun hexToBytes(hexRepresentation: String): ByteArray {
            require(hexRepresentation.length % 2 != 1) { "hexToBytes requires an even-length String parameter" }

            val len = hexRepresentation.length
            val data = ByteArray(len / 2)
            var i = 0
            while (i < len) {
                // Each pair of characters forms one byte: "1F" gives (1 shl 4) + 15 = 31.
                data[i / 2] = ((Character.digit(hexRepresentation[i], 16) shl 4)
                        + Character.digit(hexRepresentation[i + 1], 16)).toByte()
                i += 2
            }
            return data
        }
    }
}
