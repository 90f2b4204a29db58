/*
 * Process-wide key-value facade. The lazy synchronized instance creates SpUtils once, and its init
 * picks the backing SpStore. MMKV is chosen only when the process is 64-bit and the mmkv native
 * library loads; otherwise SharedPreferences is used. All reads and writes then go to that one
 * store.
 */
package app.prefs

import callaVio.Logger2
import com.tencent.mmkv.MMKV

/**
 * 这个工具只能存取基本类型
 */
class SpUtils private constructor() {

    companion object {
        private const val TAG = "SpUtils"

        val instance: SpUtils by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SpUtils() }
    }

    private var store: SpStore? = null
    fun canUseMmkv(): Boolean {
        val is64 = android.os.Process.is64Bit()
        Logger2.info(TAG, "useMMKV: is64Bit=$is64")

        val hasMMKV = canLoadMmkv()
        Logger2.info(TAG, "useMMKV: hasMMKV=$hasMMKV")

        return is64 && hasMMKV
    }

    fun canLoadMmkv(): Boolean {
        // Only UnsatisfiedLinkError and ClassNotFoundException mean the library is unavailable.
        // Any other error propagates out of init.
        return try {
            //尝试加载mmkv的so文件
            System.loadLibrary("mmkv")
            true
        } catch (e: UnsatisfiedLinkError) {
            Logger2.errorThrowable(
                TAG,
                "canLoadMMKV: UnsatisfiedLinkError",
                null
            )
            false
        } catch (e: ClassNotFoundException) {
            Logger2.errorThrowable(
                TAG,
                "canLoadMMKV: ClassNotFoundException",
                null
            )
            false
        }
    }


    /**
     * This block must stay below the store declaration. Initializers run in textual order, so
     * moving it above would let the null initializer overwrite the chosen store.
     */
    init {

        store = if (canUseMmkv()) {
            MmkvStore()
        } else {
            SharedPrefsStore()
        }

    }

    fun putBoolean(key: String, v: Boolean) {
        store?.putBoolean(key, v)
    }

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return store?.getBoolean(key, defaultValue) ?: false
    }

    fun putString(key: String, objects: String) {
        store?.putString(key, objects)
    }

    fun getString(key: String, defaultObject: String = ""): String {
        return store?.getString(key, defaultObject) ?: ""
    }

    fun getAllJson(): String {
        return this.store?.getAllJson() ?: ""
    }
}
