/*
 * Decodes file bytes into editor text paired with a lowercase hex SHA-256 of the raw bytes.
 */
package com.brivafen.mobile

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

data class FileContent(val text: String, val digest: String) {
companion object {
        @Throws(CharacterCodingException::class, NoSuchAlgorithmException::class)
        fun decode(data: ByteArray): FileContent {
            // More than 2,000,000 bytes or any zero byte throws IllegalArgumentException with this
            // message.
            require(data.size <= 2_000_000 && data.none { it == 0.toByte() }) { "This file is binary or too large for the text editor." }
            // REPORT makes invalid UTF-8 throw instead of inserting replacement characters.
            val text = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString()
            val digest = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
            return FileContent(text, digest)
        }
    }
}
