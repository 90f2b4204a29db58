/*
 * Runs the launch sequence. It sets up GameLauncher with the application context and the
 * debuggable flag, then reads config.json from the assets. It passes the brand, the channel and
 * whether any config text was found, then parses that text. Only when GameLauncher reports the
 * config valid does it run checkConfig, which either enters the game on this activity or logs a
 * block. setupWindow separately makes an activity full screen.
 */
package com.cocos.game

import android.app.Activity
import android.content.pm.ApplicationInfo
import app.device.AppInfo
import app.device.SystemUtils
import callaVio.Logger2
import game.GameLauncher

fun setupWindow(activity: Activity) {
    SystemUtils.setActivityFullScreen(activity)
}

object StartupHelper {
    private const val TAG = "StartupHelper"

    fun start(activity: Activity) {
        // FLAG_DEBUGGABLE reflects the manifest's debuggable setting for this build.
        val debuggable = (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        GameLauncher.setup(activity.applicationContext, debuggable)
        val config = try {
            activity.assets.open("config.json").bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Logger2.errorThrowable(TAG, "start: no config", e)
            ""
        }
        GameLauncher.configure(AppInfo.getMetaData("APP_BRAND"), AppInfo.getMetaData("APP_CHANNEL"), config.isNotEmpty())
        GameLauncher.parseConfig(config)
        if (GameLauncher.configValid) {
            GameLauncher.checkConfig(
                onConfigured = { GameLauncher.enterGame(activity) },
                onBlocked = { Logger2.info(TAG, "start: blocked") })
        }
    }
}
