/*
 * Sends every log call through one private log method. log echoes to logcat when the console is
 * enabled and, at or above minLevel, builds a timestamped one-line record. It posts that record to
 * a LogWriterHandler running on its own thread. init must run first to create that thread and the
 * device info header; until then nothing reaches a file and the console stays off. The overloads
 * without a tag take the tag from the calling class, found through the stack trace.
 */
package callaVio

import android.content.Context
import android.os.Build
import android.os.HandlerThread
import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Logger2 {
    /**
     * Makes init one-shot: later calls keep the first folder, size and console setting.
     */
    private var initialized = false
    private var consoleEnabled = false
    private var logHandler: LogWriterHandler? = null
    /**
     * Used both to detect multi-line messages and to end each record.
     */
    private var lineSeparator: String = System.getProperty("line.separator")
    /**
     * Debug and verbose lines never reach the file unless setMinLevel lowers it.
     */
    private var minLevel = Log.INFO
    private var consoleMinLevel = Log.VERBOSE
    private var deviceInfo: String = ""
    private var logDir: String = ""
    private val loggerClassNames: List<String> = listOf(Logger2::class.java.name)

    fun formatDate(format: String): String {
        return formatTime(format)
    }

    private fun formatTime(format: String, time: Long = System.currentTimeMillis()): String {
        // A new formatter is built for each call, so no SimpleDateFormat instance is shared
        // between threads.
        return SimpleDateFormat(format, Locale.getDefault()).format(Date(time))
    }

    fun getDeviceInfo(): String {
        return deviceInfo
    }

    @JvmStatic
    fun getLogDir(): String {
        return logDir
    }

    @JvmStatic
    fun debug(tag: String?, msg: String?) {
        log(Log.DEBUG, tag, msg ?: "")
    }

    @JvmStatic
    fun verbose(tag: String?, msg: String?) {
        log(Log.VERBOSE, tag, msg ?: "")
    }

    private fun classTag(elem: StackTraceElement): String {
        // com.foo.Bar$Inner becomes Bar. Below API 26, logcat limits tags to 23 characters, so
        // longer names are cut.
        val tag = elem.className.substringAfterLast('.').substringBefore("$")
        return if (Build.VERSION.SDK_INT < 26 && tag.length > 23) tag.substring(0, 23)
        else tag
    }

    // Tag of the first stack frame outside this logger.
    private fun callerTag(): String {
        // The trace starts inside Logger2 (callerTag, then the public method that called it), so
        // the first frame of any other class is the caller.
        val elem = Throwable().stackTrace.first { it.className !in loggerClassNames }
        return classTag(elem)
    }

    @JvmStatic
    fun debug(msg: String?) {
        val tag = callerTag()
        debug(tag, msg)
    }

    @JvmStatic
    fun info(msg: String?) {
        val tag = callerTag()
        info(tag, msg)
    }

    @JvmStatic
    fun init(
        context: Context,
        enableConsole: Boolean = false,
        logDirPath: String? = null,
        maxSize: Int = 512_000
    ) {
        try {
            if (!initialized) {
                consoleEnabled = enableConsole
                // With no explicit path, logs go to a log subfolder of the app's external files
                // directory.
                val logFolder = logDirPath ?: context.getExternalFilesDir(null)?.absolutePath + "/log"
                logDir = logFolder
                val handlerThread = HandlerThread("Log_Handler")
                // The thread must be started before its looper is read.
                handlerThread.start()
                logHandler = LogWriterHandler(handlerThread.looper, logDir, maxSize)
                deviceInfo =
                    "VERSION.RELEASE:[" + Build.VERSION.RELEASE + "]\n" +
                            "VERSION.CODENAME:[" + Build.VERSION.CODENAME + "]\n" +
                            "VERSION.INCREMENTAL:[" + Build.VERSION.INCREMENTAL + "]\n" +
                            "BOARD:[" + Build.BOARD + "]\n" +
                            "DEVICE:[" + Build.DEVICE + "]\n" +
                            "DISPLAY:[" + Build.DISPLAY + "]\n" +
                            "FINGERPRINT:[" + Build.FINGERPRINT + "]\n" +
                            "HOST:[" + Build.HOST + "]\n" +
                            "MANUFACTURER:[" + Build.MANUFACTURER + "]\n" +
                            "MODEL:[" + Build.MODEL + "]\n" +
                            "PRODUCT:[" + Build.PRODUCT + "]\n" +
                            "TAGS:[" + Build.TAGS + "]\n" +
                            "TYPE:[" + Build.TYPE + "]\n" +
                            "USER:[" + Build.USER + "]\n\n"
                initialized = true
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    @JvmStatic
    fun infoThrowable(tag: String?, msg: String, throwable: Throwable?) {
        log(Log.INFO, tag, "$msg\n${Log.getStackTraceString(throwable)}")
    }

    @JvmStatic
    fun error(tag: String?, msg: String?) {
        log(Log.ERROR, tag, msg ?: "")
    }

    @JvmStatic
    fun errorStack(tag: String?, throwable: Throwable?) {
        log(Log.ERROR, tag, Log.getStackTraceString(throwable))
    }

    @JvmStatic
    fun errorThrowable(tag: String?, msg: String, throwable: Throwable?) {
        log(Log.ERROR, tag, "$msg\n${Log.getStackTraceString(throwable)}")
    }

    @JvmStatic
    fun info(tag: String?, msg: String?) {
        log(Log.INFO, tag, msg ?: "")
    }

    private fun log(level: Int, tag: String?, msg: String) {
        // Console and file use separate thresholds. Once enabled, the console takes every level,
        // while the file takes INFO and above by default.
        if (consoleEnabled && level >= consoleMinLevel)
            Log.println(level, tag, msg)
        if (level >= minLevel) {
            val handler = logHandler
            if (handler != null) {
                val sb = StringBuilder()
                val dateStr = formatDate("yyyy-MM-dd HH:mm:ss.SSS")
                val levelStr = when (level) {
                    Log.VERBOSE -> "VERBOSE"
                    Log.DEBUG -> "DEBUG"
                    Log.INFO -> "INFO"
                    Log.WARN -> "WARN"
                    Log.ERROR -> "ERROR"
                    Log.ASSERT -> "ASSERT"
                    else -> "UNKNOWN"
                }
                sb.append(dateStr).append(" ")
                    .append(levelStr)
                    .append("/")
                    .append(tag ?: "")

                // Line separators become <br> so each record fills one file line; a stack trace
                // from errorStack is stored as a single line.
                if (msg.contains(lineSeparator)) {
                    sb.append(": ").append(msg.replace(lineSeparator, " <br> "))
                } else {
                    sb.append(": ").append(msg)
                }
                sb.append(lineSeparator)
                // The level goes in what and the text in obj, and handleMessage reads only obj.
                // Records are written later on the handler thread, in the order they were posted.
                val obtainMessage = handler.obtainMessage(level, sb.toString())
                handler.sendMessage(obtainMessage)
            }
        }
    }

    @JvmStatic
    fun setMinLevel(level: Int) {
        // Affects file output only. The console uses consoleMinLevel, which nothing here changes.
        minLevel = level
    }

    @JvmStatic
    fun warn(tag: String?, msg: String?) {
        log(Log.WARN, tag, msg ?: "")
    }
}
