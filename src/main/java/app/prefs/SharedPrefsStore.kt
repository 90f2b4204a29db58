/*
 * Implements SpStore with the app's default SharedPreferences. Reads go straight to prefs. Writes
 * reuse the single editor created at construction and call commit, which writes synchronously, so
 * each put is stored before it returns.
 */
package app.prefs

import android.content.SharedPreferences
import android.preference.PreferenceManager
import callaVio.Logger2
import game.GameSdk
import org.json.JSONObject

internal class SharedPrefsStore : SpStore {
    private var prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(GameSdk.context)
    private var editor: SharedPreferences.Editor = prefs.edit()
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return prefs.getBoolean(key, defaultValue)
    }

    override fun getString(key: String, defaultObject: String): String {
        return prefs.getString(key, defaultObject) ?: ""
    }

    override fun putString(key: String, objects: String) {
        editor.putString(key, objects).commit()
    }

    override fun getAllJson(): String {
        return try {
            val all = prefs.all
            val data = JSONObject()
            all.forEach { (k, v) ->
                if (k.startsWith("_int")) {
                    // Keeps only keys starting with "_int". Values go in with their stored type,
                    // whereas the MMKV store reads each one as a string.
                    data.put(k, v)
                }
            }
            data.toString()
        } catch (e: Exception) {
            Logger2.errorThrowable(TAG_IMP, "getAll: ", e)
            ""
        }
    }

    override fun putBoolean(key: String, v: Boolean) {
        editor.putBoolean(key, v).commit()
    }

    companion object {
        private const val TAG_IMP = "SpUtils-SPImp"
    }
}
