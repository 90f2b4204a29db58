/*
 * Turns values into JSON text through one shared JsonSerializer and parses text into JSONObject,
 * returning an empty object when conversion fails.
 */
package app.util

import app.json.JsonSerializer
import org.json.JSONObject

object JsonUtils {

    private val serializer = JsonSerializer()

    fun getSerializer(): JsonSerializer = serializer

    fun toJsonObject(value: Any?): JSONObject {
        return try {
            JSONObject(toJsonString(value))
        } catch (e: Exception) {
            JSONObject()
        }
    }

    fun parseJsonObject(json: String?): JSONObject {
        return try {
            // Concatenation turns null into the text "null", which is not an object, so the result
            // is an empty JSONObject.
            JSONObject("" + json)
        } catch (e: Exception) {
            JSONObject()
        }
    }

    fun toJsonString(value: Any?): String {
        return serializer.toJson(value)
    }
}
