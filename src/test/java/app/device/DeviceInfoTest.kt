/*
 * Checks how DeviceUtils picks the device id from the deviceIDPriority setting and what its device
 * info JSON holds. Before each test, setUp points GameSdk at the test app, sets the Android ID to
 * android-1 and clears the id stored under sp_shell_device_id, so each test starts with no chosen
 * id. The priority is fed in through GameSdk.setThirdData. Once an id is chosen it stays stored
 * and is reused, even after the priority changes, until that preference is cleared again. A small
 * content provider registered under the gservices authority answers the GSF id query.
 */
package app.device

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.provider.Settings
import android.telephony.TelephonyManager
import app.adjust.AdjustHelper
import app.util.AppGlobals
import game.GameSdk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.app

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {
    /**
     * Answers every query with one key/value row, android_id = 255. The test expects that decimal
     * value to be returned in hex, so 255 reads as ff.
     */
    class GservicesProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf("key", "value")).apply { addRow(arrayOf("android_id", "255")) }
        /**
         * Writes and type lookups do nothing and return null or zero rows.
         */
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Before
    fun setUp() {
        GameSdk.context = app
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-1")
        AppGlobals.prefStore.putString("sp_shell_device_id", "")
    }

    /**
     * Stores a third-party config whose only key is deviceIDPriority, set to the given name.
     */
    private fun priority(name: String) = GameSdk.setThirdData("""{"deviceIDPriority":"$name"}""")

    @Test
    fun deviceIdFollowsThePriorityAndIsKeptOnceChosen() {
        priority("ANDROID_ID")
        assertEquals("android-1", DeviceUtils.deviceId)
        // Switching the priority and supplying an ad id leaves the id at android-1, because that
        // id is already stored.
        priority("Google_ADID")
        AppGlobals.prefStore.putString("sp_shell_google_id", "gaid-1")
        assertEquals("android-1", DeviceUtils.deviceId)

        // Clearing the stored id forces a fresh choice, which now follows Google_ADID and gives
        // gaid-1.
        AppGlobals.prefStore.putString("sp_shell_device_id", "")
        assertEquals("gaid-1", DeviceUtils.deviceId)
    }

    @Test
    fun anAllZeroAdIdFallsBackToTheAndroidId() {
        priority("Google_ADID")
        AppGlobals.prefStore.putString("sp_shell_google_id", "00000000-0000-0000-0000-000000000000")
        // The ad id is returned exactly as stored, yet the device id does not take it and falls
        // back to android-1.
        assertEquals("00000000-0000-0000-0000-000000000000", AdjustHelper.getGoogleAdId())
        assertEquals("android-1", DeviceUtils.deviceId)
    }

    @Test
    fun gsfIdIsReadAsHex() {
        // Registering the provider under this authority makes it the source that the GSF id query
        // reads.
        Robolectric.buildContentProvider(GservicesProvider::class.java)
            .create(ProviderInfo().apply { authority = "com.google.android.gsf.gservices" })
        priority("GFS_ID")
        assertEquals("ff", DeviceUtils.gsfId)
        assertEquals("ff", DeviceUtils.deviceId)
    }

    @Test
    fun deviceInfoHoldsCpuMemoryStorageLanguageAndSimCountry() {
        // Gives the SIM country a known value, which the info JSON reports under mcc.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("br")
        val info = JSONObject(DeviceUtils.deviceInfo)
        assertTrue(info.getJSONObject("cpuInfo").getInt("cpuNumber") > 0)
        assertTrue(info.getJSONObject("memoryInfo").has("DeviceTotalMem"))
        // Real sizes depend on the host, so only the relation between total and available space is
        // checked.
        assertTrue(info.getJSONObject("storageInfo").getLong("total") >= info.getJSONObject("storageInfo").getLong("available"))
        assertEquals("br", info.getString("mcc"))
        assertEquals("en", DeviceUtils.language)
        assertEquals("com.cocos.game", info.getString("pkg"))
    }
}
