/*
 * Checks that SpUtils stores values in the default SharedPreferences when MMKV cannot load, as
 * happens under Robolectric here. Values written through the store can be read back from those
 * preferences directly. A missing string reads as empty. getAllJson holds only _intlevel, leaving
 * out token and flag.
 */
package app.prefs

import android.preference.PreferenceManager
import game.GameSdk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.app

@RunWith(RobolectricTestRunner::class)
class SpUtilsTest {
    @Test
    fun storesThroughSharedPreferencesWhenMmkvCannotLoad() {
        GameSdk.context = app
        val store = SpUtils.instance
        assertFalse(store.canLoadMmkv())
        store.putString("_intlevel", "7")
        store.putString("token", "t")
        store.putBoolean("flag", true)
        assertEquals("7", store.getString("_intlevel"))
        assertEquals("", store.getString("missing"))
        assertTrue(store.getBoolean("flag"))
        assertEquals("t", PreferenceManager.getDefaultSharedPreferences(app).getString("token", null))
        assertEquals("""{"_intlevel":"7"}""", JSONObject(store.getAllJson()).toString())
    }
}
