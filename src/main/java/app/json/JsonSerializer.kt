/*
 * Turns any value, null included, into JSON text using one Gson instance kept for the serializer's
 * lifetime.
 */
package app.json

import com.google.gson.Gson

class JsonSerializer {
    private val gson = Gson()

    fun toJson(value: Any?): String = gson.toJson(value)
}
