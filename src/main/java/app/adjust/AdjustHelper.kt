/*
 * Wraps the Adjust SDK. initSdk builds a config from an app id and starts the SDK, requests the
 * adid and enabled state through callbacks, then configParams attaches global callback parameters
 * and fires the start event. Every tracking call returns early while isInited is false, so nothing
 * reaches Adjust before initSdk has run. The start, updated, greeting and access events each take
 * a caller token or fall back to a token from the "adjust" config section, and store a per-token
 * flag in prefs so a flagged token is not sent again. The Google ad id is cached in
 * AppGlobals.prefStore under one key, which fetchGoogleAdId, onGoogleAdId and getGoogleAdId share.
 */
package app.adjust

import android.content.Context
import app.device.AppIdentity
import app.device.AppInfo
import app.device.DeviceUtils
import callaVio.Logger2
import app.prefs.SpUtils
import app.util.AppGlobals
import app.util.ConfigReader
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.LogLevel
import game.GameSdk
import org.json.JSONObject

object AdjustHelper {

    /**
     * Becomes true only near the end of an initSdk call that passes its checks, and nothing here
     * resets it; all tracking methods return early while it is false.
     */
    private var isInited = false
    /**
     * Filled by the getAdid callback; it stays empty until then, and getAdjustDeviceId falls back
     * to the device id while it is empty.
     */
    private var adjustDeviceId = ""
    /**
     * Together with isInited, lets initSdk skip a repeat call with the same id; a different id
     * runs the whole setup again.
     */
    private var lastAdjustId = ""
    private val prefStore = SpUtils.instance

    private fun setAdjustDeviceId(id: String) {
        Logger2.info("AdjustHelper", "initConfig getAdjustDeviceID: $id")
        adjustDeviceId = id
    }

    /**
     * A null id is stored and passed on as an empty string, so a later fetchGoogleAdId sees an
     * empty cache and asks Adjust again.
     */
    private fun onGoogleAdId(callback: ((String) -> Unit)?, id: String?) {
        Logger2.info("AdjustHelper", "initConfig getGoogleAdId: $id")
        AppGlobals.prefStore.putString("sp_shell_google_id", id.orEmpty())
        callback?.invoke(id.orEmpty())
    }

    private fun logEnabledState(enabled: Boolean) {
        Logger2.info("AdjustHelper", "initConfig isEnabled=$enabled")
    }

    /**
     * Runs from initSdk after isInited is set, so the trailing trackEventStart passes its gate.
     * The device id is sent twice, as aid and ta_distinct_id.
     */
    fun configParams() {
        Logger2.info("AdjustHelper", "configParams: ")
        val aid = DeviceUtils.deviceId
        Adjust.addGlobalCallbackParameter("aid", aid)
        Adjust.addGlobalCallbackParameter("app_version", AppInfo.versionName)
        Adjust.addGlobalCallbackParameter("app_chn", GameSdk.channel)
        Adjust.addGlobalCallbackParameter("app_brd", GameSdk.getBrand())
        Adjust.addGlobalCallbackParameter("app_country", GameSdk.country)
        Adjust.addGlobalCallbackParameter("int_version", AppIdentity.frameVersion)
        Adjust.addGlobalCallbackParameter("ta_distinct_id", aid)
        Adjust.addGlobalCallbackParameter("ta_account_id", AppIdentity.getAccountId())
        trackEventStart()
    }

    fun trackEventUpdated(tokenOr: String?) {
        Logger2.info("AdjustHelper", "trackEventUpdated1: $tokenOr,isInited=$isInited")
        if (!isInited) return
        // A null, empty or "undefined" token is replaced by the configured one; for example
        // trackEventUpdated("undefined") reads event_updated from the adjust section, and if that
        // is empty too, nothing is sent.
        val value = tokenOr.takeIf { it != null && it.isNotEmpty() && it != "undefined" }
            ?: ConfigReader.readConfig("adjust", "event_updated")
        Logger2.info("AdjustHelper", "trackEventUpdated2: $value")
        if (value.isEmpty()) return
        // Each token is reported only once; the sent state is kept in prefs.
        val key = "event_updated$value"
        if (getPrefStore().getBoolean(key, false)) return
        Logger2.info("AdjustHelper", "trackEventUpdated3: $value")
        trackAdjustEvent(value, null)
        // The flag is written after the send, under the event name plus token, e.g. token abc
        // gives event_updatedabc; a new configured token therefore gets its own flag and is sent
        // even if an older one was.
        getPrefStore().putBoolean(key, true)
    }

    /**
     * Same flow as trackEventUpdated, using the event_greeting config key and flag prefix.
     */
    fun trackEventGreeting(tokenOr: String? = null) {
        Logger2.info("AdjustHelper", "trackEventGreeting1: $tokenOr,isInited=$isInited")
        if (!isInited) return
        val value = tokenOr.takeIf { it != null && it.isNotEmpty() && it != "undefined" }
            ?: ConfigReader.readConfig("adjust", "event_greeting")
        Logger2.info("AdjustHelper", "trackEventGreeting2: $value")
        if (value.isEmpty()) return
        val key = "event_greeting$value"
        if (getPrefStore().getBoolean(key, false)) return
        Logger2.info("AdjustHelper", "trackEventGreeting3: $value")
        trackAdjustEvent(value, null)
        getPrefStore().putBoolean(key, true)
    }

    /**
     * Keeps no sent flag, so every call with a usable token sends an event; the named event
     * methods add the once-only rule on top of this.
     */
    fun trackAdjustEvent(token: String, json: String? = null) {
        Logger2.info("AdjustHelper", "trackAdjustEvent: token=$token,json=$json,isInited=$isInited")
        if (!isInited) return
        if (token.isEmpty() || token == "undefined") return

        val event = AdjustEvent(token)
        // json must be an object string; each top-level key becomes a callback parameter with its
        // value as text, e.g. {"lvl":3} adds lvl with value 3. A malformed string makes the
        // JSONObject constructor throw, and nothing here catches it.
        if (!json.isNullOrEmpty()) {
            val obj = JSONObject(json)
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                event.addCallbackParameter(key, obj.optString(key))
            }
        }
        Adjust.trackEvent(event)
    }

    /**
     * Reads only the cached value and never calls Adjust; it is empty until fetchGoogleAdId has
     * stored a result.
     */
    fun getGoogleAdId(): String {
        val value = AppGlobals.prefStore.getString("sp_shell_google_id")
        Logger2.info("AdjustHelper", "getGoogleADID: $value")
        return value
    }

    fun trackEventAccess(tokenOr: String? = null) {
        Logger2.info("AdjustHelper", "trackEventAccess1: $tokenOr,isInited=$isInited")
        if (!isInited) return
        val value = tokenOr.takeIf { it != null && it.isNotEmpty() && it != "undefined" }
            ?: ConfigReader.readConfig("adjust", "event_access")
        Logger2.info("AdjustHelper", "trackEventAccess2: $value")
        if (value.isEmpty()) return
        val key = "event_access$value"
        if (getPrefStore().getBoolean(key, false)) return
        Logger2.info("AdjustHelper", "trackEventAccess3: $value")
        trackAdjustEvent(value, null)
        getPrefStore().putBoolean(key, true)
    }

    /**
     * An app id missing from the config reads as empty, which initSdk rejects without
     * initializing.
     */
    fun initWithAppId() {
        initSdk(GameSdk.context, ConfigReader.readConfig("adjust", "app_id"))
    }

    fun initSdk(context: Context, adjustID: String) {
        Logger2.info("AdjustHelper", "initConfig start: $adjustID,isInited=$isInited")
        if (adjustID.isEmpty()) {
            Logger2.info("AdjustHelper", "initConfig: adjust id isEmpty,will not initialize")
            return
        }
        // Only the id already in use after an initSdk call that reached its end is skipped; a new
        // id reconfigures and restarts the SDK.
        if (adjustID == lastAdjustId && isInited) {
            Logger2.info("AdjustHelper", "initConfig: No repeated initialization")
            return
        }

        // Debug builds report to the sandbox environment with verbose logging; other builds use
        // production with info logging.
        val environment = if (GameSdk.isDebug) "sandbox" else "production"
        lastAdjustId = adjustID
        val config = AdjustConfig(context, adjustID, environment).apply {
            setLogLevel(if (GameSdk.isDebug) LogLevel.VERBOSE else LogLevel.INFO)
            enableSendingInBackground()
        }
        Adjust.initSdk(config)
        // The adid arrives through a callback. Until it does, getAdjustDeviceId falls back to
        // DeviceUtils.deviceId.
        Adjust.getAdid { id -> setAdjustDeviceId(id) }
        // Set without waiting for the adid callback, so events can be tracked while
        // getAdjustDeviceId still returns the device id.
        isInited = true
        Logger2.info("AdjustHelper", "initConfig end: $adjustID")
        // The enabled state is only logged; it does not affect isInited or any tracking.
        Adjust.isEnabled(context) { enabled -> logEnabledState(enabled) }
        configParams()
    }

    // Uses the cached id when present, otherwise asks Adjust and caches the result.
    fun fetchGoogleAdId(callback: ((String) -> Unit)?) {
        val cached = AppGlobals.prefStore.getString("sp_shell_google_id")
        if (cached.isNullOrEmpty()) {
            try {
                // If this call throws, the callback receives the cached value, which is empty at
                // this point.
                Adjust.getGoogleAdId(GameSdk.context) { id -> onGoogleAdId(callback, id) }
            } catch (e: Exception) {
                e.printStackTrace()
                callback?.invoke(cached)
            }
        } else {
            callback?.invoke(cached)
        }
    }

    fun getAdjustDeviceId(): String {
        return if (adjustDeviceId.isEmpty()) DeviceUtils.deviceId else adjustDeviceId
    }

    /**
     * Called by configParams on every initSdk pass with no token, so it uses event_start from
     * config; the pref flag limits it to one send per token.
     */
    fun trackEventStart(tokenOr: String? = null) {
        Logger2.info("AdjustHelper", "trackEventStart1: $tokenOr,isInited=$isInited")
        if (!isInited) return
        val value = tokenOr.takeIf { it != null && it.isNotEmpty() && it != "undefined" }
            ?: ConfigReader.readConfig("adjust", "event_start")
        Logger2.info("AdjustHelper", "trackEventStart2: $value")
        if (value.isEmpty()) return
        val key = "event_start$value"
        if (getPrefStore().getBoolean(key, false)) return
        Logger2.info("AdjustHelper", "trackEventStart3: $value")
        trackAdjustEvent(value, null)
        getPrefStore().putBoolean(key, true)
    }

    /**
     * Returns the SpUtils instance captured when the object was created; the named event flags
     * live here, while the Google ad id uses AppGlobals.prefStore.
     */
    private fun getPrefStore(): SpUtils {
        return prefStore
    }
}
