package com.telnerex.jielianguanjia.utils

object BytesUtil {
    fun toHexString(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /**
     * The characters that the hex bytes spell, e.g. "4A4C" gives "JL".
     */
    fun hexStringToString(hex: String): String =
        String(ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() })
}
