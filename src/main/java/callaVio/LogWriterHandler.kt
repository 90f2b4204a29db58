/*
 * Appends preformatted log lines to numbered files on a background looper. Each message's obj
 * holds one string. The target file is chosen again for every message, so once a file is full the
 * next number is started. A file that does not exist yet first gets Logger2's device info header.
 */
package callaVio

import android.os.Handler
import android.os.Looper
import android.os.Message

import io.sentry.instrumentation.file.SentryFileWriter

import java.io.File
import java.io.IOException
import java.io.Writer

internal class LogWriterHandler(
    looper: Looper,
    private val folder: String,
    private val maxFileSize: Int
) : Handler(looper) {
    private val fileNamePrefix: String

    // Keeps appending to the newest log file until it reaches maxFileSize, then starts the next one.
    private fun findLogFile(directoryPath: String, baseName: String): File {
        val directory = File(directoryPath)
        if (!directory.exists()) {
            directory.mkdirs()
        }

        // Probes log_<date>_0.log, _1.log and so on until one is missing. For example, with _0 and
        // _1 present, preFile is _1 and currentFile is _2, and _2 is returned once _1 reaches
        // maxFileSize.
        val firstFile = File(directory, String.format("%s_%s.log", baseName, 0))
        var currentFile: File = firstFile
        var preFile: File? = null
        var index = 0
        while (currentFile.exists()) {
            index++
            preFile = currentFile
            currentFile = File(directory, String.format("%s_%s.log", baseName, index))
        }


        return if (preFile == null || preFile.length() >= maxFileSize) currentFile else preFile
    }

    private fun writeText(writer: SentryFileWriter, msg: String) {
        writer.append(msg)
    }

    override fun handleMessage(msg: Message) {
        val data: String = msg.obj as String
        val file = findLogFile(this.folder, this.fileNamePrefix)
        var writer: Writer? = null
        var needDeviceInfo = false
        try {
            // Checked before the writer opens, because opening in append mode creates the file.
            if (!file.exists()) {
                needDeviceInfo = true
            }

            writer = SentryFileWriter(file, true)
            if (needDeviceInfo) {
                writeText(writer, Logger2.getDeviceInfo())
            }
            writeText(writer, data)
            writer.flush()
            writer.close()
        } catch (_: IOException) {
            if (writer != null) {
                try {
                    writer.flush()
                    writer.close()
                } catch (_: IOException) {
                }
            }
        }
    }

    init {
        // Computed once at construction, so this handler writes under the date it was created with
        // for as long as it lives.
        this.fileNamePrefix = "log_" + Logger2.formatDate("yyyyMMdd")
    }
}
