/*
 * Reports the size of the internal data partition in bytes. StatFs multiplies block size by the
 * block count for the total, or by the available blocks for free space. usageJson puts both into
 * JSON with total, used and available keys, where used is total minus available.
 */
package app.device

import android.os.Environment
import android.os.StatFs
import android.text.TextUtils
import org.json.JSONException
import org.json.JSONObject

object DiskUsage {
    private fun availableBytesAt(path: String): Long {
        if (TextUtils.isEmpty(path)) return 0
        val fs = StatFs(path)
        // For example, 4096-byte blocks with 1000 available blocks give 4,096,000 bytes. An empty
        // path skips StatFs and yields 0.
        return fs.blockSizeLong * fs.availableBlocksLong
    }

    private fun totalBytesAt(path: String): Long {
        if (TextUtils.isEmpty(path)) return 0
        val fs = StatFs(path)
        return fs.blockSizeLong * fs.blockCountLong
    }


    val totalBytes: Long
        get() {
            val dataDirectory = Environment.getDataDirectory().absolutePath
            return totalBytesAt(dataDirectory)
        }

    val usageJson: String
        @Throws(JSONException::class)
        get() {
            val json = JSONObject()
            json.put("total", totalBytes)
            json.put("used", totalBytes - availableBytes)
            json.put("available", availableBytes)
            return json.toString()
        }


    val availableBytes: Long
        get() {
            val dataDirectory = Environment.getDataDirectory().absolutePath

            return availableBytesAt(dataDirectory)
        }
}
