/*
 * Wraps the TDAnalytics SDK so events go out only after setup completes. initialize checks the app
 * id and region, sets up the SDK, attaches region and device fields for later events, picks the
 * user identity and turns on auto-tracking. Any track call made before that finishes, or after
 * setup was skipped, is logged and then dropped, not queued.
 */
package app.adjust

import game.GameSdk

import android.text.TextUtils

import app.device.AppIdentity
import app.device.DeviceUtils

import cn.thinkingdata.analytics.TDAnalytics

import org.json.JSONObject

import callaVio.Logger2

object ThinkingDataManager {
    private const val TAG = "ThinkingDataManager"
    private const val APP_API = "https://data.tracking.example/"

    /**
     * Set only as the last step of initialize, so track stays closed until every setup call above
     * has run.
     */
    private var initialized = false
    fun track(event: String, properties: JSONObject) {
        Logger2.warn(TAG, "[ThinkingData] isInited=$initialized, track event[$event]: $properties")
        if (!initialized) return
        TDAnalytics.track(event, properties)
    }

    fun initialize() {
        val appId = AppIdentity.getAppId()
        val targetCountry = AppIdentity.getRegionCode()
        Logger2.warn(
            TAG,
            "init Thinking Analytics, appID = $appId,target_country=$targetCountry, serverUrl = $APP_API"
        )
        // An empty value returns early and leaves initialized false, so every later track call
        // does nothing.
        if (appId.isEmpty() || APP_API.isEmpty() || targetCountry.isEmpty()) {
            Logger2.info(TAG, "init: ThinkingDataManager configuration isEmpty,will not initialize")
            return
        }

        TDAnalytics.init(GameSdk.context, appId, APP_API)
        TDAnalytics.enableLog(GameSdk.isDebug)

        val superProperties = JSONObject()
        // If a put throws, the fields added before it are kept and the object is still registered
        // below.
        try {
            superProperties.put("region", targetCountry)
            superProperties.put("brand", GameSdk.getBrand())
            superProperties.put("androidId", DeviceUtils.androidId)
            superProperties.put("deviceId", DeviceUtils.deviceId)
        } catch (e: Exception) {
            Logger2.warn(TAG, "e = $e")
        }

        TDAnalytics.setSuperProperties(superProperties)

        Logger2.info(TAG, "init: Thinking Analytics setupID")
        identifyUser()
        // bit mask of the auto-tracked event types
        val autoTrackEvents = 51
        TDAnalytics.enableAutoTrack(autoTrackEvents)

        initialized = true
    }

    /**
     * A non-empty account id is used as the logged-in id. Otherwise the device id becomes the
     * distinct id.
     */
    fun identifyUser() {
        val accountId = AppIdentity.getAccountId()

        if (!TextUtils.isEmpty(accountId)) {
            TDAnalytics.login(accountId)
        } else {
            val distinctId = DeviceUtils.deviceId
            Logger2.warn(TAG, "Thinking Analytics identity = $distinctId")
            TDAnalytics.setDistinctId(distinctId)
        }
    }
}
