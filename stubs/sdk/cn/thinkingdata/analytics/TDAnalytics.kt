// Stand-in for the ThinkingData analytics SDK, which no registry here serves: it keeps the
// identity and the super properties it is given and records the tracked events; it sends nothing.
package cn.thinkingdata.analytics

import android.content.Context
import org.json.JSONObject

object TDAnalytics {
    var appId = ""
        private set
    var serverUrl = ""
        private set
    var accountId = ""
        private set
    var distinctId = ""
        private set
    var superProperties = JSONObject()
        private set
    var autoTrackEvents = 0
        private set
    val events = mutableListOf<Pair<String, JSONObject>>()

    @JvmStatic
    fun init(context: Context, appId: String, serverUrl: String) {
        this.appId = appId
        this.serverUrl = serverUrl
    }

    @JvmStatic
    fun enableLog(enable: Boolean) {}

    @JvmStatic
    fun setSuperProperties(properties: JSONObject) {
        properties.keys().forEach { superProperties.put(it, properties.get(it)) }
    }

    @JvmStatic
    fun login(accountId: String) {
        this.accountId = accountId
    }

    @JvmStatic
    fun setDistinctId(distinctId: String) {
        this.distinctId = distinctId
    }

    @JvmStatic
    fun enableAutoTrack(events: Int) {
        autoTrackEvents = events
    }

    @JvmStatic
    fun track(event: String, properties: JSONObject) {
        val merged = JSONObject(superProperties.toString())
        properties.keys().forEach { merged.put(it, properties.get(it)) }
        events.add(event to merged)
    }
}
