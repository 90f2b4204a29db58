package app.prefs

/**
 * Lists the key-value storage operations the app uses: boolean and string reads with defaults,
 * string and boolean writes, and all entries as JSON text.
 */
internal interface SpStore {
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun getString(key: String, defaultObject: String = ""): String
    fun putString(key: String, objects: String)
    fun getAllJson(): String
    fun putBoolean(key: String, v: Boolean)
}
