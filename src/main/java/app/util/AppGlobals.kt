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
    private val prefStore by lazy { SpUtils.getInstance() }
    /**
     * SupervisorJob keeps one failed child from cancelling the others. These scopes are never
     * cancelled in this object.
     */
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun buildAdIntent(): Intent {
        // ShowAdPage is used when no activity class has been set on GameSdk.
        return if (GameSdk.getActivityClass() == null) {
            Intent(GameSdk.getContext(), ShowAdPage::class.java)
        } else {
            Intent(GameSdk.getContext(), GameSdk.getActivityClass())
        }
    }

    fun buildCommonParams(): MutableMap<String, Any> {
        // Each call returns a new mutable map, so callers can add keys without affecting later
        // calls.
        return mutableMapOf<String, Any>().apply {
            put("type", GameSdk.getType())
            put("platform", "Android")
            put("aid", DeviceUtils.getDeviceId())
            put("chn", GameSdk.getChannel())
            put("mcc", DeviceUtils.getSimCountryIso2())
            put("cgi", DeviceUtils.getCellInfo())
            put("lang", DeviceUtils.getLanguage())
            put("pkg", AppInfo.getPackageName())
            put("appName", AppInfo.getAppLabel())
            put("versionCode", AppInfo.getVersionCode())
            put("versionName", AppInfo.getVersionName())
            put("model", Build.MODEL)
            put("manufacturer", Build.MANUFACTURER)
            put("release", Build.VERSION.RELEASE)
            put("sdk", Build.VERSION.SDK_INT)
        }
    }

    fun getPrefStore(): SpUtils = prefStore

    fun getMainScope(): CoroutineScope = mainScope

    fun getIoScope(): CoroutineScope = ioScope
}
