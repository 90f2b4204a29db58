/*
 * Checks that the ThinkingData wrapper stays idle until both an app id and a country are known,
 * then fills its super properties and picks a user identity. The test sets the Android ID and
 * builds the SDK with setUpGameSdk(false). Calls to initialize and track made before that leave
 * TDAnalytics with an empty app id and no events. Setting the brand config with country BR starts
 * tracking. From then on the distinct id is the device id, until a stored account gives
 * identifyUser a user_id to use as the account id.
 */
package app.adjust

import android.provider.Settings
import app.device.AppIdentity
import app.device.DeviceUtils
import app.util.AppGlobals
import cn.thinkingdata.analytics.TDAnalytics
import game.GameSdk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.app
import testing.setUpGameSdk

@RunWith(RobolectricTestRunner::class)
class ThinkingDataTest {
    @Test
    fun startsOnlyWithAppIdAndCountryAndIdentifiesByAccountElseDevice() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-1")
        setUpGameSdk(false)
        ThinkingDataManager.initialize()
        // Tracked before the start; the single level_up event asserted at the end shows this one
        // is dropped rather than queued.
        ThinkingDataManager.track("early", JSONObject())
        assertEquals("", TDAnalytics.appId)
        assertTrue(TDAnalytics.events.isEmpty())

        GameSdk.setBrandConfig("", "BR")
        assertEquals("td-app-id", TDAnalytics.appId)
        val properties = TDAnalytics.superProperties
        assertEquals("BR", properties.getString("region"))
        assertEquals("cocos", properties.getString("brand"))
        assertEquals("android-1", properties.getString("androidId"))
        assertEquals(DeviceUtils.deviceId, properties.getString("deviceId"))
        // With no stored account the distinct id is the device id and the account id stays empty.
        assertEquals(DeviceUtils.deviceId, TDAnalytics.distinctId)
        assertEquals("", TDAnalytics.accountId)

        AppGlobals.prefStore.putString(AppIdentity.SP_ACCOUNT_INFO, """{"user_id":"u-7"}""")
        // Reads user_id from the account JSON just stored, so the account id becomes u-7.
        ThinkingDataManager.identifyUser()
        assertEquals("u-7", TDAnalytics.accountId)
        ThinkingDataManager.track("level_up", JSONObject().put("level", 3))
        assertEquals("level_up", TDAnalytics.events.single().first)
        assertEquals(3, TDAnalytics.events.single().second.getInt("level"))
    }
}
