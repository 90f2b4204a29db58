/*
 * Gets the Google ad id and the Play install referrer, and sends the stored referrer with brand
 * and version data to a dispatch call whose JSON answer goes back through a callback.
 * getInstallReferrer saves the referrer in prefStore under "sp_Install_Referrer", and
 * gotoDispatcher reads it from there, so the referrer should be fetched first for the request to
 * carry it. Network work runs through launchFlow, a retrying flow pipeline. From the answer's
 * "|"-separated jump_urls, the first one that answers a HEAD probe is written back as h5_url.
 */
package app.network

import app.adjust.AdjustHelper
import app.device.NetworkUtils
import callaVio.Logger2
import app.util.AppGlobals
import app.util.JsonUtils
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import game.GameLauncher
import game.GameSdk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import kotlin.system.measureTimeMillis

class NetHelper {

    companion object {
        /**
         * One shared instance, created on first access. SYNCHRONIZED makes concurrent first calls
         * agree on the same object.
         */
        val instance: NetHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NetHelper() }
    }

    /**
     * Resolved only on first use, so DataRepository is not touched until a request is made.
     */
    private val api by lazy { DataRepository.instance }

    /**
     * Blocking probe, so it must not run on the main thread. It returns false for null or empty
     * input and for any IOException, which includes a malformed URL or a timeout.
     */
    private fun isUrlAvailable(url: String?): Boolean = if (url.isNullOrEmpty()) {
        false
    } else {
        try {
            var responseCode = -1
            val costTime = measureTimeMillis {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "HEAD"
                // With both timeouts at 5000 ms, a dead host costs about 5 s per probe, and probes
                // run one after another.
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                responseCode = connection.responseCode
                connection.disconnect()
            }
            Logger2.debug("NetHelper", "isUrlAvailable: $url=$responseCode,cost=$costTime")
            // Redirects count as reachable: 302 gives true, while 404 or 500 gives false.
            responseCode in 200..399
        } catch (e: IOException) {
            e.printStackTrace()
            Logger2.infoThrowable("NetHelper", "isUrlAvailable: $url", e)
            false
        }
    }

    /**
     * Runs block once per attempt and hands its single value to onValue. The default retries of
     * Long.MAX_VALUE leaves retryPredicate alone to decide when to give up.
     */
    private fun <T> launchFlow(
        block: suspend () -> T,
        onStart: (suspend () -> Unit)? = null,
        onValue: (suspend (T) -> Unit)? = null,
        onComplete: (suspend () -> Unit)? = null,
        onError: (suspend (Throwable) -> Unit)? = null,
        retries: Long = Long.MAX_VALUE,
        retryPredicate: suspend (cause: Throwable) -> Boolean = { true }
    ) {
        // Operator order sets the thread for each stage: block runs on IO, and the retry predicate
        // and onStart run on Main. onEach, onCompletion and catch come after the last flowOn, so
        // they run in AppGlobals.ioScope. onCompletion fires on success and on failure. catch also
        // traps exceptions thrown by onValue and onComplete.
        flow { emit(block.invoke()) }
            .flowOn(Dispatchers.IO)
            .retry(retries, retryPredicate)
            .onStart { onStart?.invoke() }
            .flowOn(Dispatchers.Main)
            .onEach { onValue?.invoke(it) }
            .onCompletion { onComplete?.invoke() }
            .catch {
                // Reached only once retryPredicate returns false, or when a downstream callback
                // throws.
                Logger2.errorThrowable("NetHelper", "onFlow: ${it.message}", it)
                onError?.invoke(it)
            }
            .launchIn(AppGlobals.ioScope)
    }

    /**
     * Has no timeout. It suspends until AdjustHelper's callback fires or the caller is cancelled,
     * and it resumes with exactly the id the callback passes.
     */
    suspend fun awaitAdId(): String = suspendCancellableCoroutine { impl ->
        AdjustHelper.fetchGoogleAdId { id ->
            Logger2.debug("NetHelper", "getGoogleAdId: $id")
            impl.resume(id)
        }
    }

    /**
     * Invokes callback once, either with the parsed answer or with null on failure, and not on the
     * main thread.
     */
    fun gotoDispatcher(callback: ((JSONObject?) -> Unit)?) {
        launchFlow(
            block = {
                mutableMapOf<String, Any?>().apply {
                    // This is the value getInstallReferrer stores. It is read at each attempt,
                    // since block reruns on every retry.
                    AppGlobals.prefStore.getString("sp_Install_Referrer").let { referrer ->
                        put("referrer", referrer)
                    }
                    put("parent_brd", GameSdk.defaultBrand)
                    put("version", GameLauncher.frameVersion)
                    put("app_type", GameLauncher.appType)
                    Logger2.debug("NetHelper", "gotoDispatcher: shfVersion=${GameLauncher.frameVersion},appType=${GameLauncher.appType}")
                }.let { api.dispatch(it) }
            },
            onValue = {
                val jsonObj = JsonUtils.parseJsonObject(it)
                jsonObj.optString("jump_urls")?.split("|")?.let { jumpUrls ->
                    if (jumpUrls.isNotEmpty()) {
                        // Probes run in list order and stop at the first reachable URL. For "a|b",
                        // where a returns 404 and b returns 302, h5_url becomes b. A missing key
                        // gives optString "", which splits to [""], fails the probe and leaves
                        // h5_url unset.
                        jumpUrls.firstOrNull { url ->
                            isUrlAvailable(url)
                        }?.let { reachableUrl ->
                            jsonObj.put("h5_url", reachableUrl)
                        }
                    }
                }
                callback?.invoke(jsonObj)
            },
            onComplete = {
                Logger2.debug("NetHelper", "gotoDispatcher: completion")
                api.resetRetries()
            },
            onError = {
                Logger2.errorThrowable("NetHelper", "gotoDispatcher: ", it)
                callback?.invoke(null)
            },
            retryPredicate = {
                // 先切换域名再判断网络
                val success = api.switchDomain()
                Logger2.debug("NetHelper", "gotoDispatcher: success=$success")
                NetworkUtils.isNetworkConnected() && success
            },
        )
    }

    /**
     * Resumes with the referrer only when none is stored yet and the service answers OK. Every
     * other path resumes with "".
     */
    suspend fun getInstallReferrer(): String = suspendCancellableCoroutine { impl ->

        AppGlobals.prefStore.getString("sp_Install_Referrer").also { referrer ->
            Logger2.debug("NetHelper", "getInstallReferrer: $referrer")

            // The Play service is contacted only while no referrer has been saved, so a successful
            // lookup happens at most once per stored value.
            if (referrer.isEmpty()) {
                val client = InstallReferrerClient.newBuilder(GameLauncher.context).build()
                // A 5 s timeout resumes with "" if the service never answers. The listener cancels
                // this job, and isActive keeps a late timeout from resuming a second time.
                val job = AppGlobals.ioScope.launch {
                    delay(5000)
                    Logger2.debug("NetHelper", "getInstallReferrer: delay 5000~")
                    if (impl.isActive) impl.resume("")
                    client.endConnection()
                }
                Logger2.debug("NetHelper", "getInstallReferrer: isReady=${client.isReady}")
                client.startConnection(object : InstallReferrerStateListener {
                    override fun onInstallReferrerSetupFinished(responseCode: Int) {
                        // Stops the 5 s timeout so it cannot end the connection while the details
                        // are being read.
                        job.cancel()
                        Logger2.info("getInstallReferrer onInstallReferrerSetupFinished: responseCode=$responseCode")
                        when (responseCode) {
                            InstallReferrerClient.InstallReferrerResponse.OK -> {
                                // Connection established.
                                try {
                                    client.installReferrer?.run {
                                        val referrerUrl = installReferrer
                                        val googlePlayInstant = googlePlayInstantParam
                                        val version = installVersion
                                        val referrerClickTime = referrerClickTimestampSeconds
                                        val referrerClickTimeServer = referrerClickTimestampServerSeconds
                                        val installBeginTime = installBeginTimestampSeconds
                                        val installBeginTimeServer = installBeginTimestampServerSeconds
                                        Logger2.debug(
                                            "NetHelper", "getInstallReferrer: installReferrer=$referrerUrl" +
                                                    ",\ngooglePlayInstantParam=$googlePlayInstant" +
                                                    ",\ninstallVersion=$version" +
                                                    ",\nreferrerClickTimestampSeconds=$referrerClickTime" +
                                                    ",\nreferrerClickTimestampServerSeconds=$referrerClickTimeServer" +
                                                    ",\ninstallBeginTimestampSeconds=$installBeginTime" +
                                                    ",\ninstallBeginTimestampServerSeconds=$installBeginTimeServer" + ",\n"
                                        )
                                        // Persisting here is what makes the value available to
                                        // gotoDispatcher and makes later calls skip the service.
                                        AppGlobals.prefStore.putString("sp_Install_Referrer", installReferrer)
                                        if (impl.isActive) impl.resume(installReferrer)
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    if (impl.isActive) impl.resume("")
                                } finally {
                                    // Runs on both the success path and the exception path, so the
                                    // connection is always released after an OK response.
                                    client.endConnection()
                                }

                            }

                            else -> {
                                // Covers responses such as FEATURE_NOT_SUPPORTED or
                                // SERVICE_UNAVAILABLE, which all map to "".
                                if (impl.isActive) impl.resume("")
                                client.endConnection()
                            }
                        }
                    }

                    // The isActive guard matters here because a disconnect can arrive after the
                    // result or the timeout has already resumed.
                    override fun onInstallReferrerServiceDisconnected() {
                        job.cancel()
                        Logger2.debug("NetHelper", "getInstallReferrer onInstallReferrerServiceDisconnected: ")
                        if (impl.isActive) impl.resume("")
                        client.endConnection()
                    }
                })
            } else {
                // An already stored referrer is not returned here. Callers that need it read
                // prefStore directly.
                impl.resume("")
            }
        }
    }

    /**
     * Runs the two lookups one after the other, so the referrer request starts only after the ad
     * id callback fires. Both results are discarded, and the lasting effect is the referrer saved
     * into prefStore.
     */
    suspend fun fetchInstallData() {
        awaitAdId()
        getInstallReferrer()
    }

}
