/*
 * Holds SDK-wide settings (context, debug flag, brand, channel, country, game type, third-party
 * config) and opens the game screen. Call init first: it assigns the lateinit context that
 * checkInit and startGame depend on, sets up logging, and attaches a Sentry user once the Google
 * ad id arrives. setBrandChannel supplies the default brand that setBrandConfig falls back to when
 * given an empty child brand. setBrandConfig saves the chosen brand to preferences, where getBrand
 * can find it after a restart.
 */
package game

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.webkit.WebView
import app.adjust.AdjustHelper
import app.adjust.ThinkingDataManager
import app.device.AppIdentity
import app.device.AppInfo
import app.device.DeviceUtils
import callaVio.Logger2
import app.util.ConfigReader
import app.util.AppGlobals
import io.sentry.Sentry
import io.sentry.protocol.User
import kotlinx.coroutines.launch

object GameSdk {
    lateinit var context: Context
    var isDebug = false
        private set
    var activityClass: Class<*>? = null
        private set
    @JvmStatic
    var defaultBrand = ""
        private set
    private var brand = ""
    @JvmStatic
    var channel = ""
        private set
    var country = ""
        private set
    var fileProvider = "fileProvider"
        private set
    var deviceIdPriority : String = "Google_ADID"
        private set
    var gameType = "h5" // 游戏类型
        private set
    var thirdData : String? = ""
        private set

    /**
     * Throws IllegalArgumentException if init has not yet assigned context.
     */
    fun checkInit() {
        if (!this::context.isInitialized) {
            throw IllegalArgumentException("You must init first!")
        }
    }
    @JvmStatic
    fun getBrand() : String {
        // Lookup order is the in-memory value, then the stored preference, then APP_BRAND manifest
        // metadata. If all three are empty, the lookup repeats on every call.
        if (brand.length == 0) {
            brand = AppGlobals.prefStore.getString("sp_brand")
        }
        if (brand.length == 0) {
            brand = AppInfo.getMetaData("APP_BRAND")
        }
        Logger2.info("GameInit","getBrand: $brand")
        return brand
    }
    @JvmStatic
    fun setBrandConfig(childBrand: String, country:String) {
        Logger2.info("GameInit","setShfConfig: child_brand=$childBrand,country=$country")

        // An empty child brand takes the default from setBrandChannel, which is itself empty if
        // that was never called.
        if (childBrand.isEmpty()) {
            brand = defaultBrand
        } else {
            brand = childBrand
        }
        AppGlobals.prefStore.putString("sp_brand", brand)

        GameSdk.country = country
        // These run only after brand and country have been assigned above.
        AdjustHelper.initWithAppId()
        ThinkingDataManager.initialize()
    }

    @JvmStatic
    fun setThirdDataIfNotEmpty(configJson: String) {
        if (configJson.isNotEmpty()) {
            setThirdData(configJson)
        }
    }

    @JvmStatic
    fun setThirdData(configJson:String){
        thirdData=configJson
        Logger2.info("GameInit","setThirdConfig: mThData=$thirdData")
        // If the config value is empty, the priority resets to Google_ADID rather than keeping the
        // previous value.
        deviceIdPriority= ConfigReader.readConfig("deviceIDPriority").takeIf { it.isNotEmpty() } ?: "Google_ADID"
    }

    @JvmStatic
    fun startGame(url : String, isIntGame : Boolean) {
        gameType = "h5"
        Logger2.info("GameInit","startUrl: url=$url,isIntGame=$isIntGame")
        AdjustHelper.configParams()
        AdjustHelper.trackEventStart()

        AppGlobals.mainScope.launch {
            val intent = AppGlobals.buildAdIntent().apply {
                putExtra("url", url)
                putExtra("isIntGame", isIntGame)
                // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a
                // non-Activity context, such as an application context.
                if (context !is Activity) {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            }
            GameSdk.context.startActivity(intent)
        }
    }

    @JvmStatic
    fun setSentryUser(){
        val user = User().apply {
            id = DeviceUtils.androidId
            // Reads manifest metadata, not the brand or channel fields, so values set at runtime
            // are not reported here.
            val brand = AppInfo.getMetaData("APP_BRAND")
            val channel = AppInfo.getMetaData("APP_CHANNEL")
            data = mutableMapOf(
                "brand" to brand,
                "channel" to channel,
                "device_id" to DeviceUtils.deviceId,
                "user_id" to AppIdentity.getAccountId(),
                "google_adid" to AdjustHelper.getGoogleAdId()
            )
        }

        Sentry.setUser(user)
    }

    @JvmStatic
    fun setBrandChannel(brand: String, channel: String) {
        GameSdk.channel = channel
        this.defaultBrand = brand
        Logger2.info("GameInit","setBrdChannel: brand=$brand,channel=$channel")
    }

    @JvmStatic
    fun init(context: Context, isDebug: Boolean, gameType: String) {
        // On API 28 and above, a per-process WebView data directory suffix must be set before any
        // WebView is created in that process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = AppInfo.getProcessName(context)
            WebView.setDataDirectorySuffix(processName)
        }

        GameSdk.context = context
        GameSdk.isDebug = isDebug
        GameSdk.gameType = gameType
        Logger2.init(GameSdk.context, isDebug)
        Logger2.setMinLevel(Log.INFO)
        // Sentry user setup waits for this callback so the google_adid entry can be filled.
        AdjustHelper.fetchGoogleAdId {
            setSentryUser()
        }
        Logger2.info("GameInit","init: isDebug=$isDebug, ${Logger2.getLogDir()}")
    }
}
