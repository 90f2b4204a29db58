/*
 * Implements SpStore on top of MMKV. The constructor initializes MMKV with the app context and
 * opens the default single-process instance with a key derived from the package name. Every
 * accessor then goes through that instance and falls back to false or an empty string while it is
 * null.
 */
package app.prefs

import callaVio.Logger2
import com.tencent.mmkv.MMKV
import game.GameSdk
import org.json.JSONObject

internal class MmkvStore : SpStore {
    private var mmkv: MMKV? = null

    init {
        val mmkvPath = MMKV.initialize(GameSdk.context)
        Logger2.info(TAG_IMP, "initialize: mmkvPath=$mmkvPath")
        var cryptKey = GameSdk.context.packageName
        // Dots are removed and a fixed 16-character suffix is added before the first 8 characters
        // are kept, so substring never runs short. For example, package "a.bc" gives "abcaes_k".
        cryptKey = cryptKey.replace(".", "").plus("aes_key@aes_key@")
        //截取前8位
        cryptKey = cryptKey.substring(0, 8)
        mmkv = MMKV.defaultMMKV(MMKV.SINGLE_PROCESS_MODE, cryptKey)
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return mmkv?.getBoolean(key, defaultValue) ?: false
    }

    override fun getString(key: String, defaultObject: String): String {
        return mmkv?.getString(key, defaultObject) ?: ""
    }

    override fun putString(key: String, objects: String) {
        mmkv?.putString(key, objects)
    }

    override fun getAllJson(): String {
        return try {
            val keys = mmkv?.allKeys() ?: emptyArray()
            val data = JSONObject()
            keys.forEach {
                // Only keys beginning with "_int" are exported, and each is read back as a string.
                if (it.startsWith("_int")) {
                    data.put(it, getString(it))
                }
            }
            data.toString()
        } catch (e: Exception) {
            Logger2.errorThrowable(TAG_IMP, "getAll: ", e)
            ""
        }
    }

    override fun putBoolean(key: String, v: Boolean) {
        mmkv?.putBoolean(key, v)
    }

    companion object {
        private const val TAG_IMP = "SpUtils-MMKVImp"
    }
}
