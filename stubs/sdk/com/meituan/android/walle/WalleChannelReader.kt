// Stand-in for the APK channel reader (Walle), which no registry here serves: it reads the channel
// JSON that packaging wrote into the APK signing block under id 0x71777777; null when there is none.
package com.meituan.android.walle

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

object WalleChannelReader {
    private const val CHANNEL_BLOCK_ID = 0x71777777
    private const val BLOCK_MAGIC = "APK Sig Block 42"

    @JvmStatic
    fun getChannel(context: Context): String? = get(context, "channel")

    @JvmStatic
    fun get(context: Context, key: String): String? {
        val apk = context.applicationInfo.sourceDir ?: return null
        return readChannelJson(File(apk))?.optString(key)?.takeIf { it.isNotEmpty() }
    }

    @JvmStatic
    fun readChannelJson(apk: File): JSONObject? = try {
        RandomAccessFile(apk, "r").use { file -> readBlock(file)?.let { JSONObject(it) } }
    } catch (e: Exception) {
        null
    }

    private fun read(file: RandomAccessFile, offset: Long, length: Int): ByteBuffer {
        val bytes = ByteArray(length)
        file.seek(offset)
        file.readFully(bytes)
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    }

    private fun readBlock(file: RandomAccessFile): String? {
        // End of central directory: 22 bytes at least, then a comment of up to 65535 bytes.
        val tailSize = minOf(file.length(), 22L + 0xFFFF).toInt()
        val tail = read(file, file.length() - tailSize, tailSize)
        val eocd = (tailSize - 22 downTo 0).firstOrNull { tail.getInt(it) == 0x06054b50 } ?: return null
        val centralDirectory = tail.getInt(eocd + 16).toLong() and 0xFFFFFFFFL
        if (centralDirectory < 32) return null
        // The signing block ends with its size (8 bytes) and the magic (16 bytes).
        val footer = read(file, centralDirectory - 24, 24)
        if (String(footer.array(), 8, 16, Charsets.US_ASCII) != BLOCK_MAGIC) return null
        val blockSize = footer.getLong(0)
        val pairsStart = centralDirectory - blockSize
        val pairs = read(file, pairsStart, (blockSize - 24).toInt())
        while (pairs.remaining() >= 12) {
            val length = pairs.getLong().toInt()
            val id = pairs.getInt()
            val value = ByteArray(length - 4)
            pairs.get(value)
            if (id == CHANNEL_BLOCK_ID) return String(value, Charsets.UTF_8)
        }
        return null
    }
}
