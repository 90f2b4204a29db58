/*
 * Reads facts about the running app through GameSdk.context: version name and code, package name,
 * label, manifest meta-data and process name. Each getter asks the system again on every access
 * and keeps no cache. Most of them catch exceptions, print the stack trace and return an empty
 * string or 0 rather than throwing.
 */
package app.device

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import game.GameSdk

object AppInfo {
    @JvmStatic
    val versionName: String
        get() {
            try {
                val pm = GameSdk.context.packageManager
                // A null versionName in the package info also gives an empty string, so callers
                // never see null.
                return pm.getPackageInfo(GameSdk.context.packageName, 0).versionName
                    ?: ""
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ""
        }

    /**
     * 返回当前程序版本号
     */
    @JvmStatic
    val versionCode: Int
        get() {
            try {
                val pm = GameSdk.context.packageManager
                return pm.getPackageInfo(GameSdk.context.packageName, 0).versionCode
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return 0
        }
    @JvmStatic
    val packageName: String
        /**
         * 返回当前程序包名
         */
        get() {
            try {
                return GameSdk.context.packageName
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ""
        }
    @JvmStatic
    val appLabel: String
        get() {
            try {
                val pm = GameSdk.context.packageManager
                // loadLabel resolves the manifest label for the package named by the packageName
                // property above.
                return pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA).loadLabel(pm)
                    .toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ""
        }

    /**
     * 获取 meta-data 数据
     */
    fun getMetaData(key: String): String {
        val context = GameSdk.context
        val pm = context.packageManager
        val packageName = context.packageName
        try {
            val info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            // Returns an empty string when the manifest has no meta-data bundle or no entry for
            // key. Non-string values such as numbers are turned into text with toString. Only
            // NameNotFoundException is caught here.
            return info.metaData?.get(key)?.toString() ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return ""
    }

    fun getProcessName(context: Context): String {
        val pid = Process.myPid()
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Looks for the entry whose pid equals this process's pid. If none matches, the loop ends
        // and the literal "unknown" is returned.
        for (appProcess in activityManager.runningAppProcesses) {
            if (appProcess.pid == pid) {
                return appProcess.processName
            }
        }
        return "unknown"
    }
}
