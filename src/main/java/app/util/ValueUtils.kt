/*
 * Converts arbitrary values to numbers leniently, returning a default for null or unreadable
 * input, and adds small URL and conditional helpers.
 */
package app.util

import android.net.Uri

object ValueUtils {

    fun toInt(value: Any?, default: Int = 0): Int {
        return try {
            // Numbers are truncated, e.g. 3.9 becomes 3, but the string "3.9" fails to parse and
            // returns the default.
            when (value) {
                null -> default
                is Number -> value.toInt()
                else -> value.toString().toInt()
            }
        } catch (e: Exception) {
            default
        }
    }

    fun chooseValue(condition: Boolean, ifTrue: Any, other: Any): Any {
        return if (condition) ifTrue else other
    }

    fun appendMissingParams(url: String?, vararg params: Pair<String, String>): String {
        if (url == null) return ""
        var uri = Uri.parse(url)
        var builder = uri.buildUpon()
        for ((key, value) in params) {
            // A key already in the query, with any value, is left alone, and empty values are
            // never added; e.g. "p?a=1" with a=2 and b=3 gives "p?a=1&b=3".
            if (uri.getQueryParameters(key).isEmpty()) {
                if (value.isNotEmpty()) {
                    builder.appendQueryParameter(key, value)
                    // Reparsing after each append lets a key repeated later in params see the
                    // earlier one and be skipped.
                    uri = Uri.parse(builder.build().toString())
                    builder = uri.buildUpon()
                }
            }
        }
        return builder.build().toString()
    }

    fun toFloat(value: Any?, default: Float = 0.0f): Float {
        return try {
            when (value) {
                null -> default
                is Number -> value.toFloat()
                else -> value.toString().toFloat()
            }
        } catch (e: Exception) {
            default
        }
    }

    fun toLong(value: Any?, default: Long = 0L): Long {
        return try {
            when (value) {
                null -> default
                is Number -> value.toLong()
                else -> value.toString().toLong()
            }
        } catch (e: Exception) {
            default
        }
    }

    fun isHttpUrl(url: String?): Boolean {
        // Checks only the prefix, so both "https" and "httpfoo" pass.
        return !url.isNullOrEmpty() && url.startsWith("http")
    }

    fun runIf(condition: Boolean, ifBlock: () -> Any?, elseBlock: () -> Any?): Any? {
        return if (condition) ifBlock() else elseBlock()
    }
}
