/*
 * fetchData suspends until a Retrofit call finishes and unwraps the JSON envelope of the response.
 * filterNonNull copies a map without its absent or empty values.
 */
package app.device

import callaVio.Logger2
import app.net.Result2
import app.net.awaitResult
import app.util.newParamMap
import app.util.toJsonObject
import retrofit2.Call

suspend fun fetchData(call: Call<*>): String {

    when (val result = call.awaitResult()) {
        is Result2.Success -> {
            val data = result.data.toJsonObject()
            Logger2.info("DataWrapper", "getDataOrThrow: $data")
            val status = data.optInt("status")
            val msg = data.optString("msg")
            val dataRes=data.optString("data")
            // Status 0 or 200 counts as success and returns the data field as text. optInt gives 0
            // when status is missing, so a body without it also succeeds. Any other status throws
            // with the body's msg.
            if (status == 0 || status == 200) {
                return dataRes
            } else {
                throw Exception(msg)
            }
        }

        is Result2.Failure -> throw result.exception
        is Result2.NetworkError -> throw result.exception
    }
}

/**
 * Copies entries into a fresh map, dropping null values and empty strings. Strings made only of
 * spaces, and all other values, are kept.
 */
fun Map<String, Any?>.filterNonNull(): Map<String, Any?> {
    val map = newParamMap()
    keys.forEach {
        val v = this[it]
        if (v != null) {
            if (v is String) {
                //判断字符串长度
                if (v.isNotEmpty()) {
                    map[it] = v
                }
            } else {
                map[it] = v
            }
        }
    }
    return map
}
