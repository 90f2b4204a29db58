/*
 * Holds process-wide shared objects: a lazily fetched preference store, main and IO coroutine
 * scopes, the intent that opens the ad screen, and the map of device and app fields. The builders
 * read GameSdk, DeviceUtils and AppInfo on each call, so they reflect current values.
 */
package app.util

import android.app.content.ad.ShowAdPage
import android.content.Intent
import android.os.Build
import app.device.AppInfo
import app.device.DeviceUtils
import app.prefs.SpUtils
import game.GameSdk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object AppGlobals {
    val prefStore by lazy { SpUtils.instance }
    /**
     * With SupervisorJob, one failing child coroutine does not cancel its siblings in the same
     * scope.
     */
    val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun buildAdIntent(): Intent {
        // Falls back to ShowAdPage when GameSdk names no activity class.
        return if (GameSdk.activityClass == null) {
            Intent(GameSdk.context, ShowAdPage::class.java)
        } else {
            Intent(GameSdk.context, GameSdk.activityClass)
        }
    }

    fun buildCommonParams(): MutableMap<String, Any> {
        return mutableMapOf<String, Any>().apply {
            put("type", GameSdk.gameType)
            put("platform", "Android")
            put("aid", DeviceUtils.deviceId)
            put("chn", GameSdk.channel)
            put("mcc", DeviceUtils.simCountryIso2)
            put("cgi", DeviceUtils.cellInfo)
            put("lang", DeviceUtils.language)
            put("pkg", AppInfo.packageName)
            put("appName", AppInfo.appLabel)
            put("versionCode", AppInfo.versionCode)
            put("versionName", AppInfo.versionName)
            put("model", Build.MODEL)
            put("manufacturer", Build.MANUFACTURER)
            put("release", Build.VERSION.RELEASE)
            put("sdk", Build.VERSION.SDK_INT)
        }
    }
}
