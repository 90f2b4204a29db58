/*
 * Gathers device identifiers and hardware, memory, locale and telephony details for the SDK, and
 * drives the vibrator. deviceId picks a source according to GameSdk.deviceIdPriority, falls back
 * to androidId, and saves the result in AppGlobals.prefStore. deviceInfo builds one JSON document
 * from AppGlobals.buildCommonParams, cpuInfo, getMemInfo and DiskUsage, and caches it in prefStore
 * too. The two vibration methods share one lazily created Vibrator. Most members read
 * GameSdk.context, so the SDK must be initialised before they are used.
 */
package app.device

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.res.Resources
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.core.app.ActivityManagerCompat
import app.adjust.AdjustHelper
import callaVio.Logger2
import app.util.AppGlobals
import app.util.ValueUtils
import game.GameSdk
import io.sentry.instrumentation.file.SentryFileReader
import java.io.BufferedReader
import java.io.IOException
import java.util.Locale
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

object DeviceUtils {

    /**
     * Shared by vibrate and amplitudeVibrator. It is created on the first call to either method
     * and reused after that, so each method cancels whatever the other one started.
     */
    private var vibrator: Vibrator? = null

    @JvmStatic
    val gsfId: String
        get() {
            // Closed in the finally block on every path, including the early returns.
            var cursor: Cursor? = null
            try {
                val uri = Uri.parse("content://com.google.android.gsf.gservices")
                val selectionArgs = arrayOf("android_id")
                val resolver = GameSdk.context.contentResolver ?: return ""
                // The key is passed as selection args with a null selection, and the value is read
                // from the second column of the first row.
                cursor = resolver.query(uri, null, null, selectionArgs, null)
                if (cursor != null && cursor.moveToFirst() && cursor.columnCount >= 2) {
                    val str = cursor.getString(1)
                    // The stored value is decimal and is returned as lowercase hex, so "255"
                    // becomes "ff". A parse failure is caught below and yields "".
                    val id = if (!TextUtils.isEmpty(str) && "null" != str)
                        java.lang.Long.toHexString(java.lang.Long.parseLong(str))
                    else ""
                    Logger2.info("DeviceUtils", "getGsfId: gsfid=$id")
                    return id
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                cursor?.close()
            }
            return ""
        }

    @JvmStatic
    val androidId: String
        @SuppressLint("HardwareIds")
        get() {
            var deviceId = Settings.Secure.getString(
                GameSdk.context.contentResolver, Settings.Secure.ANDROID_ID
            )
            Logger2.info("DeviceUtils", "getAndroidID: getDeviceID=$deviceId")
            // Falls back to a fresh random UUID on every call, so the value is only stable once a
            // caller persists it, which deviceId does.
            if (deviceId.isNullOrEmpty()) {
                deviceId = UUID.randomUUID().toString()
            }
            return deviceId
        }

    /**
     * Resolved on first access, so GameSdk.context must already be set by then.
     */
    private val telephonyManager: TelephonyManager by lazy {
        GameSdk.context
            .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }

    @JvmStatic
    val simCountryIso2: String
        @SuppressLint("MissingPermission")
        get() = try {
            val iso = telephonyManager.simCountryIso
            // Null, empty and failing lookups all become "", so callers only need to test for an
            // empty string.
            if (iso == null || iso.isEmpty()) "" else iso
        } catch (e: Exception) {
            ""
        }

    @JvmStatic
    val networkCountryIso: String
        @SuppressLint("MissingPermission")
        get() = try {
            val iso = telephonyManager.networkCountryIso
            if (iso == null || iso.isEmpty()) "" else iso
        } catch (e: Exception) {
            ""
        }

    // The registered cell's identity; "" when unknown or not permitted.
    @JvmStatic
    val cellInfo: String
        @SuppressLint("MissingPermission")
        get() = try {
            // Takes the first registered cell. Its identity text is only read on API R and later;
            // older devices get "".
            val cell = telephonyManager.allCellInfo?.firstOrNull { it.isRegistered }
            if (cell != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) cell.cellIdentity.toString() else ""
        } catch (e: Exception) {
            ""
        }

    @JvmStatic
    val cpuHardware: String
        get() {
            var bufferedReader: BufferedReader? = null
            try {
                bufferedReader = BufferedReader(SentryFileReader("/proc/cpuinfo"))
                while (true) {
                    // Scans until the first line that starts with "Hardware". If no such line
                    // exists, the result is "Unknown".
                    val readLine = bufferedReader.readLine() ?: break
                    if (readLine.startsWith("Hardware")) {
                        // For example, "Hardware : xyz" splits into "Hardware " and " xyz", and
                        // the second part is trimmed to "xyz". The trim predicate strips spaces
                        // and control characters.
                        val split = Regex(":").split(
                            readLine,
                            0
                        ).dropLastWhile { it.isEmpty() }.toTypedArray()
                        return split[1].trim { it <= ' ' }
                    }
                }
                return "Unknown"
            } catch (e: IOException) {
                e.printStackTrace()
                return "Unknown"
            } finally {
                bufferedReader?.close()
            }
        }

    @JvmStatic
    @get:Throws(JSONException::class)
    val cpuInfo: String
        get() {
            try {
                // Holds cpuModel from cpuHardware and cpuNumber from the runtime processor count.
                // deviceInfo parses this text back into a nested object.
                val jsonObject = JSONObject()
                jsonObject.put("cpuModel", this.cpuHardware)
                jsonObject.put(
                    "cpuNumber",
                    Runtime.getRuntime().availableProcessors()
                )
                return jsonObject.toString()
            } catch (e: IOException) {
                e.printStackTrace()
                return ""
            }
        }

    // An id made only of zeros (dashes ignored) is not usable.
    private fun isZeroId(str: String): Boolean {
        // For example, "0000-00" becomes "000000" and matches, while "00a0" does not. A string
        // made only of dashes also matches, because the regex accepts the empty remainder.
        return "0*".toRegex().matches(str.replace("-", ""))
    }

    @JvmStatic
    @get:SuppressLint("HardwareIds")
    val deviceId: String
        get() {
            // A persisted value always wins. Source selection and the fallback only run when no id
            // is stored yet.
            var deviceId: String = AppGlobals.prefStore.getString("sp_shell_device_id")
            if (deviceId.isEmpty()) {
                // "GFS_ID" reads gsfId and "ANDROID_ID" reads androidId. Any other value,
                // including an unset one, uses the ad id from AdjustHelper.
                when (GameSdk.deviceIdPriority) {
                    "GFS_ID" -> {
                        deviceId = gsfId
                    }
                    "ANDROID_ID" -> {
                        deviceId = androidId
                    }
                    else -> {
                        deviceId = AdjustHelper.getGoogleAdId()
                    }
                }
                Logger2.info("DeviceUtils", "getDeviceID: ${GameSdk.deviceIdPriority} = $deviceId")
                // An empty or all-zero id is replaced by androidId, which itself falls back to a
                // UUID when empty.
                if (deviceId == null || deviceId.isEmpty() || isZeroId(deviceId)) {
                    deviceId = androidId
                }
                // Saving here keeps a UUID fallback identical across later calls and restarts.
                AppGlobals.prefStore.putString("sp_shell_device_id", deviceId)
            }
            Logger2.info("DeviceUtils", "getDeviceID: $deviceId")
            return deviceId
        }

    val language: String
        get() {
            // Reads the system configuration rather than the app's, so the result is the device's
            // first preferred locale.
            val locale: Locale =
                Resources.getSystem().getConfiguration().getLocales().get(0)
            val language = locale.language
            return language ?: ""
        }

    fun vibrate(milliseconds: Long) {
        GameSdk.checkInit()
        Logger2.info("DeviceUtils", "continuedVibrator: $milliseconds")
        // VibratorManager is used on API 31 and later; older versions use the single vibrator
        // service.
        if (vibrator == null) {
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                GameSdk.context.getSystemService(
                    VibratorManager::class.java
                ).defaultVibrator
            } else {
                GameSdk.context.getSystemService(
                    Context.VIBRATOR_SERVICE
                ) as Vibrator
            }
        }
        // Cancelling first means a new request replaces any vibration that is still running.
        vibrator?.cancel()
        // VibrationEffect needs API 26. Older devices use the duration-only overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator?.vibrate(milliseconds)
        }
    }

    @JvmStatic
    @get:SuppressLint("HardwareIds")
    val deviceInfo: String
        get() {
            // Once the JSON is stored it is returned as-is, so later calls never refresh the
            // memory or storage figures.
            val deviceAll = AppGlobals.prefStore.getString("Device_ALL_Info")
            if (deviceAll.isNotEmpty()) {
                return deviceAll
            }
            try {
                val jsonObject = JSONObject()
                val deviceInfo = AppGlobals.buildCommonParams()
                for (key in deviceInfo.keys) {
                    jsonObject.put(key, deviceInfo[key])
                }
                // Each part is parsed back into a nested object. If cpuInfo or getMemInfo returned
                // "", parsing throws, the catch below returns "", and nothing is cached, so the
                // next call tries again.
                jsonObject.put("cpuInfo", JSONObject(cpuInfo))
                jsonObject.put("memoryInfo", JSONObject(getMemInfo()))
                jsonObject.put(
                    "storageInfo", JSONObject(
                        DiskUsage.usageJson
                    )
                )
                AppGlobals.prefStore.putString("Device_ALL_Info", jsonObject.toString())
                Logger2.info("DeviceUtils", "getDeviceInfo: $jsonObject")
                return jsonObject.toString()
            } catch (e: Exception) {
                e.printStackTrace()
                Logger2.error(
                    "DeviceUtils",
                    "getDeviceInfo\u83b7\u53d6\u8bbe\u5907\u4fe1\u606f\u5931\u8d25\uff1a" + e.message
                )
                return ""
            }
        }

    fun needFocus(): Boolean {
        // The match ignores case and checks both manufacturer and brand. Matching devices get
        // false and all others get true.
        val isHonor =
            Build.MANUFACTURER.contains("Honor", true) || Build.BRAND.contains("Honor", true)
        Logger2.info("DeviceUtils", "needFocus: isHonor=$isHonor")
        return !isHonor
    }

    @JvmStatic
    fun getMemInfo(): String {
        try {
            // Cached like deviceInfo, so DeviceAvailMem reports the free memory measured on the
            // first call.
            val spMem = AppGlobals.prefStore.getString("Device_Mem_Info")
            if (spMem.isNotEmpty()) {
                return spMem
            }

            val manager =
                GameSdk.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            val memoryInfo = ActivityManager.MemoryInfo()
            // Fills the MemoryInfo object in place; totalMem and availMem are in bytes.
            manager.getMemoryInfo(memoryInfo)
            val jsonObject = JSONObject()
            jsonObject.put("DeviceTotalMem", memoryInfo.totalMem)
            jsonObject.put("DeviceAvailMem", memoryInfo.availMem)
            jsonObject.put("isLowMemDevice", ActivityManagerCompat.isLowRamDevice(manager))

            AppGlobals.prefStore.putString("Device_Mem_Info", jsonObject.toString())
            return jsonObject.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            Logger2.error("DeviceUtils", "getMemInfo\u83b7\u53d6\u5185\u5b58\u4fe1\u606f\u5931\u8d25\uff1a" + e.message)
            return ""
        }
    }

    fun amplitudeVibrator(patterns: String) {
        Logger2.info("DeviceUtils", "amplitudeVibrator: $patterns")
        // Splits on commas and keeps entries whose value falls between 0 and 255. For example,
        // "100,300,,50" becomes [100, 50]. The range check runs on the untrimmed entry, while the
        // mapped value is parsed after trimming.
        val patternParam = patterns.split(",")
            .filter { it.isNotEmpty() && ValueUtils.toLong(it) >= 0L && ValueUtils.toLong(it) <= 255L }
            .map { ValueUtils.toLong(it.trim()) }
            .toLongArray()

        // Returning before checkInit and cancel means an input with no valid entries leaves any
        // current vibration running.
        if (patternParam.isEmpty()) return

        GameSdk.checkInit()

        if (vibrator == null) {
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                GameSdk.context.getSystemService(
                    VibratorManager::class.java
                ).defaultVibrator
            } else {
                GameSdk.context.getSystemService(
                    Context.VIBRATOR_SERVICE
                ) as Vibrator
            }
        }

        vibrator?.cancel()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The pattern values are used as timings; -1 means no repeat.
            vibrator?.vibrate(
                VibrationEffect.createWaveform(
                    patternParam,
                    -1
                )
            )
        } else {
            // The pre-O overload takes the same array, with -1 meaning no repeat.
            vibrator?.vibrate(patternParam, -1)
        }
    }

}
