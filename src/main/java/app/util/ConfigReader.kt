package app.util

import game.GameSdk
import org.json.JSONObject

object ConfigReader {

    fun readConfig(pKey: String, key: String = ""): String {
        return try {
            val root = JSONObject(GameSdk.thirdData)
            val child = root.opt(pKey)
            // The nested lookup runs only when pKey holds an object and key is non-empty.
            // Otherwise key, or pKey when key is empty, is read from the root.
            if (child is JSONObject && key.isNotEmpty()) {
                child.optString(key)
            } else {
                root.optString(key.ifEmpty { pKey })
            }
        } catch (e: Exception) {
            ""
        }
    }
}
