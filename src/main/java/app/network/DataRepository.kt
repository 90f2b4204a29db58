/*
 * Posts a parameter map to the dispatcher path on one of the stored domains and returns what
 * fetchData produces for the call. domainIndex selects the domain; switchDomain moves to the next
 * until the list ends, and resetRetries goes back to the first. The domain list and the path are
 * read from preferences and a Retrofit client is built on every dispatch, so stored changes apply
 * to the next request.
 */
package app.network

import app.device.fetchData
import app.device.filterNonNull
import app.util.AppGlobals
import app.util.JsonUtils
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Posts to the dispatcher of the current domain; the domains are the `|`-separated `hostDomain`
 * of the config, tried in order.
 */
class DataRepository private constructor() {

    companion object {
        /**
         * Built on first access under a lock, so all callers share one domainIndex.
         */
        val instance: DataRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { DataRepository() }
    }

    private interface DispatcherService {
        @POST
        fun dispatch(@Url url: String, @Body params: Map<String, @JvmSuppressWildcards Any?>): Call<JsonElement>
    }

    /**
     * Volatile makes an index change made on one thread visible to dispatch calls on others.
     */
    @Volatile
    private var domainIndex = 0

    private fun domains() = AppGlobals.prefStore.getString("SP_GAME_DOMAIN").split("|").map { it.trim() }.filter { it.isNotEmpty() }

    suspend fun dispatch(params: Map<String, Any?>): String {
        val domain = domains().getOrElse(domainIndex) { "" }.trimEnd('/') + "/"
        // The dispatcher field of the JSON stored under SP_GAME_INTERFACE.
        val path = JsonUtils.parseJsonObject(AppGlobals.prefStore.getString("SP_GAME_INTERFACE")).optString("dispatcher")
        val service = Retrofit.Builder().baseUrl(domain)
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(DispatcherService::class.java)
        return fetchData(service.dispatch(domain + path.trimStart('/'), params.filterNonNull()))
    }

    fun switchDomain(): Boolean {
        // Returns false at the last domain and leaves the index there; with three domains the
        // index goes 0, 1, 2 and the third call returns false.
        if (domainIndex + 1 >= domains().size) return false
        domainIndex++
        return true
    }

    fun resetRetries() {
        domainIndex = 0
    }
}
