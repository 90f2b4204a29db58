/*
 * Gives read-only access to identity values held elsewhere: the frame version as text, the user_id
 * from the stored account JSON, the app id from the config, and the region code from GameSdk.
 */
package app.device

import app.util.AppGlobals
import app.util.ConfigReader
import app.util.JsonUtils
import game.GameLauncher
import game.GameSdk

object AppIdentity {
    const val SP_ACCOUNT_INFO = "SP_ACCOUNT_INFO"

    val frameVersion: String
        get() = GameLauncher.frameVersion.toString()

    /**
     * Read anew from preferences on each call; IntGameBridge.saveAccountInfo compares this value
     * before and after a write to detect an account change.
     */
    fun getAccountId(): String = JsonUtils.parseJsonObject(AppGlobals.prefStore.getString(SP_ACCOUNT_INFO)).optString("user_id")

    fun getAppId(): String = ConfigReader.readConfig("thinkingdata", "app_id")

    fun getRegionCode(): String = GameSdk.country
}
