/*
 * Holds the native operations the page can request. These cover page and app control, device and
 * app details, tracking, clipboard, stored data and account, sharing, gallery images, photo
 * picking, vibration, push and Facebook sign-in. attachActivity must be called before any method
 * that uses activity. webView is optional, and calls that use it do nothing while it is null.
 * Values that are ready at once are returned directly. Operations that finish later report through
 * send: the promotion preload, the gallery saves, the photo pick and the Facebook login.
 */
package game.bridge

import android.app.Activity
import android.app.content.ad.ThirdWebPage
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import app.adjust.AdjustHelper
import app.adjust.ThinkingDataManager
import app.device.AppIdentity
import app.device.AppInfo
import app.device.DeviceUtils
import app.device.NetworkUtils
import app.device.SystemUtils
import app.device.randomString
import app.permission.check.requestStoragePermission
import app.prefs.SpUtils
import app.util.AppGlobals
import app.util.BrowserUtils
import app.util.ConfigReader
import app.util.JsonUtils
import callaVio.Logger2
import com.facebook.login.LoginManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.meituan.android.walle.WalleChannelReader
import com.onesignal.OneSignal
import game.GameLauncher
import game.GameSdk
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

/**
 * The native side of the page's `android.post` calls, one method for each name that
 * [JsBridgeDispatcher] calls. UI work runs on the main thread; a result that comes later is sent to
 * the page as `Listener.send('<JS name>', <result>);` through [callback].
 */
class IntGameBridge(private val callback: JsResultCallback) {
    /**
     * Log tag for every error and info message of this class.
     */
    private val TAG = "IntGameBridge"
    /**
     * lateinit: any call that reaches activity before attachActivity throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: FragmentActivity
    private var webView: WebView? = null
    /**
     * Computed on each access but always the same cache path; preloadPromotionImage writes it and
     * synthesizePromotionImage reads it, so the preload must finish first.
     */
    private val promotionImage get() = File(activity.cacheDir, "promotion_image")

    fun attachActivity(activity: FragmentActivity) {
        this.activity = activity
    }

    fun setWebView(webView: WebView) {
        this.webView = webView
    }

    private fun send(method: String, result: String) {
        // JSONObject.quote turns the result into a quoted JS string literal with quotes and line
        // breaks escaped; for example, saved true gives Listener.send('saveImage', "true");.
        callback.onResult("Listener.send('$method', ${JSONObject.quote(result)});")
    }

    /**
     * Starts block in AppGlobals.mainScope and returns without waiting, so methods built on it
     * return Unit before their work is done.
     */
    private fun onMain(block: () -> Unit) {
        AppGlobals.mainScope.launch { block() }
    }

    // Page and app control
    fun clearCache() = onMain { webView?.clearCache(true) }
    fun exitApp() = onMain { activity.finishAffinity() }
    fun close() = onMain { activity.finish() }
    fun refresh() = onMain { webView?.reload() }
    /**
     * Does nothing when the WebView has no history to go back to.
     */
    fun goBack() = onMain { if (webView?.canGoBack() == true) webView?.goBack() }
    fun loadUrl(url: String) = onMain { webView?.loadUrl(url) }
    /**
     * The page's integer is used directly as an ActivityInfo orientation constant.
     */
    fun setScreenOrientation(orientation: Int) = onMain { activity.requestedOrientation = orientation }
    fun openUrlInBrowser(url: String) = onMain { BrowserUtils.openInBrowser(activity, url) }
    /**
     * Not posted through onMain; it calls GameSdk.startGame directly with false.
     */
    fun openUrlInWebView(url: String) = GameSdk.startGame(url, false)

    /**
     * command goes in the "url" extra; the page tests show ThirdWebPage reading it as JSON with
     * type and data fields.
     */
    fun openThirdGame(command: String) = onMain {
        activity.startActivity(
            Intent(activity, ThirdWebPage::class.java).putExtra("url", command).putExtra("isThirdGame", true)
        )
    }

    /**
     * Three cases: if the package has no launch intent, its store page opens; if it has one and
     * url is non-empty, a VIEW intent limited to that package opens; otherwise the app's launch
     * activity starts.
     */
    fun openApp(pkg: String, url: String) = onMain {
        val launch = activity.packageManager.getLaunchIntentForPackage(pkg)
        when {
            launch == null -> SystemUtils.openStore(activity, pkg)
            url.isNotEmpty() -> activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(pkg))
            else -> activity.startActivity(launch)
        }
    }

    // Device and app info
    fun getBrand() = GameSdk.getBrand()
    fun getChannel() = GameSdk.channel
    fun getDeviceId() = DeviceUtils.deviceId
    fun getAdjustDeviceId() = AdjustHelper.getAdjustDeviceId()
    fun getGoogleAdId() = AdjustHelper.getGoogleAdId()
    /**
     * Returns the same value as getGoogleAdId.
     */
    fun getIdfa() = AdjustHelper.getGoogleAdId()
    fun getMemoryInfo() = DeviceUtils.getMemInfo()
    fun getDeviceInfo() = DeviceUtils.deviceInfo
    fun getSdkVersion() = Build.VERSION.SDK_INT
    fun getAppName() = AppInfo.appLabel
    fun getHostPackage() = AppInfo.packageName
    fun getClientVersionCode() = AppInfo.versionCode
    fun getBuildVersion() = AppInfo.versionName
    fun getBridgeVersion() = GameLauncher.frameVersion
    /**
     * The common parameters from AppGlobals as JSON text.
     */
    fun getCommonData() = JsonUtils.toJsonString(AppGlobals.buildCommonParams())
    fun getTdTargetCountry() = AppIdentity.getRegionCode()
    fun getNetworkState() = NetworkUtils.isNetworkConnected()
    fun isHttpDnsEnabled() = AppGlobals.prefStore.getBoolean("SP_GAME_HTTPDNS")
    /**
     * True for every game type except exactly "h5".
     */
    fun canHotUpdate() = GameSdk.gameType != "h5"
    fun getReferId() = AppGlobals.prefStore.getString("sp_Install_Referrer")
    /**
     * Both Walle reads fall back to "" when nothing is found.
     */
    fun getAgentId() = WalleChannelReader.getChannel(activity) ?: ""
    fun getWalleData(key: String) = WalleChannelReader.get(activity, key) ?: ""

    /**
     * True as soon as any one build field matches; for example, Build.HARDWARE equal to "ranchu"
     * alone is enough.
     */
    fun isEmulator(): Boolean = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
            Build.MANUFACTURER.contains("Genymotion") || Build.HARDWARE in setOf("goldfish", "ranchu") ||
            (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))

    // Adjust tracking
    fun initAdjustId(appToken: String) = AdjustHelper.initSdk(activity.applicationContext, appToken)
    fun trackEventGreeting(token: String) = AdjustHelper.trackEventGreeting(token)
    fun trackEventAccess(token: String) = AdjustHelper.trackEventAccess(token)
    fun trackEventStart(token: String) = AdjustHelper.trackEventStart(token)
    fun trackEventUpdated(token: String) = AdjustHelper.trackEventUpdated(token)
    fun sendTrackingEvent(token: String, json: String) = AdjustHelper.trackAdjustEvent(token, json)

    // Clipboard
    private val clipboard get() = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    /**
     * Runs on the calling thread, unlike the methods that use onMain.
     */
    fun copyText(text: String) = clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
    /**
     * Returns the first clip item as text, or "" when there is no clip or the clip has no items.
     */
    fun getClipboardText() = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(activity)?.toString() ?: ""

    // Game data and account
    fun savePreference(key: String, value: String) = SpUtils.instance.putString("_int$key", value)
    fun loadPreference(key: String) = SpUtils.instance.getString("_int$key")
    fun loadAllPreferences() = SpUtils.instance.getAllJson()
    fun saveGameUrl(url: String) = AppGlobals.prefStore.putString("SP_GAME_URL", url)
    fun getAccountInfo() = AppGlobals.prefStore.getString(AppIdentity.SP_ACCOUNT_INFO)

    /**
     * The old id is read before the write, so identifyUser runs only when user_id actually
     * changes.
     */
    fun saveAccountInfo(json: String) {
        val previous = AppIdentity.getAccountId()
        AppGlobals.prefStore.putString(AppIdentity.SP_ACCOUNT_INFO, json)
        if (AppIdentity.getAccountId() != previous) ThinkingDataManager.identifyUser()
    }

    // Sharing
    fun shareUrl(text: String) = shareToThirdPartyApp(0, text, "")
    fun shareToWhatsApp(text: String) = shareToThirdPartyApp(0, text, "com.whatsapp")

    /**
     * Type 1 treats content as base64 image data, writes it to a cache file and shares it through
     * FileProvider with read permission; any other type shares content as text.
     */
    fun shareToThirdPartyApp(type: Int, content: String, pkg: String) = onMain {
        val intent = Intent(Intent.ACTION_SEND)
        if (type == 1) {
            // A random 8-character name keeps one share from overwriting the file of an earlier
            // share.
            val file = File(activity.cacheDir, "share_${randomString(8)}.png").apply { writeBytes(decodeImage(content)) }
            // The authority is the package name plus "." plus GameSdk.fileProvider and must match
            // a provider declared by the app.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.${GameSdk.fileProvider}", file)
            intent.setType("image/png").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, content)
        }
        // With a package set, the intent goes straight to that app and no chooser appears; if the
        // app is missing, startActivity throws and the error is only logged.
        if (pkg.isNotEmpty()) intent.setPackage(pkg)
        try {
            activity.startActivity(if (pkg.isEmpty()) Intent.createChooser(intent, null) else intent)
        } catch (e: Exception) {
            Logger2.errorThrowable(TAG, "share: $pkg", e)
        }
    }

    // Promotion images and photos
    private fun decodeImage(data: String) = Base64.decode(data.substringAfter("base64,"), Base64.DEFAULT)

    private fun toDataUrl(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Downloads on the IO scope, replaces the cached promotion image and reports "true" or "false"
     * to the page.
     */
    fun preloadPromotionImage(url: String) {
        AppGlobals.ioScope.launch {
            val saved = try {
                promotionImage.writeBytes(URL(url).readBytes())
                true
            } catch (e: Exception) {
                Logger2.errorThrowable(TAG, "preloadPromotionImage: $url", e)
                false
            }
            send("preloadPromotionImage", saved.toString())
        }
    }

    /**
     * Runs on the caller's thread and returns "" when no preloaded image can be decoded. x, y and
     * size are fractions of the image: a 1000×1500 image with x 0.1, y 0.6 and size 0.3 gets a
     * 300-pixel code at left 100, top 900.
     */
    fun synthesizePromotionImage(content: String, x: Float, y: Float, size: Float): String {
        val image = BitmapFactory.decodeFile(promotionImage.path) ?: return ""
        // Decoded bitmaps are immutable, and a Canvas needs a mutable copy.
        val bitmap = image.copy(Bitmap.Config.ARGB_8888, true)
        val side = (bitmap.width * size).toInt()
        // The matrix is at least side×side, and is larger when the content needs more modules than
        // side.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, side, side)
        val left = bitmap.width * x
        val top = bitmap.height * y
        val paint = Paint()
        val canvas = Canvas(bitmap)
        // Each matrix cell paints one pixel, black when set and white otherwise, so the margin is
        // painted white; cells past the image edge are clipped by the canvas.
        for (row in 0 until matrix.height) for (column in 0 until matrix.width) {
            paint.color = if (matrix.get(column, row)) Color.BLACK else Color.WHITE
            canvas.drawRect(left + column, top + row, left + column + 1, top + row + 1, paint)
        }
        return toDataUrl(bitmap)
    }

    /**
     * data is base64 image text, with or without a data URL prefix.
     */
    fun saveImage(data: String) = saveToGallery("saveImage") { decodeImage(data) }

    /**
     * The download happens inside bytes, which saveToGallery calls on the IO dispatcher.
     */
    fun savePromotionMaterial(url: String) = saveToGallery("savePromotionMaterial") { URL(url).readBytes() }

    private fun saveToGallery(method: String, bytes: () -> ByteArray) {
        AppGlobals.mainScope.launch {
            // && skips the write when permission is refused, so the page then gets "false"; bytes
            // runs on IO, so decoding or downloading stays off the main thread.
            val saved = requestStoragePermission(activity) && withContext(Dispatchers.IO) {
                try {
                    writeToGallery(bytes(), "${randomString(16)}.png")
                    true
                } catch (e: Exception) {
                    Logger2.errorThrowable(TAG, "$method: ", e)
                    false
                }
            }
            send(method, saved.toString())
        }
    }

    private fun writeToGallery(bytes: ByteArray, name: String) {
        // From API 29 the image goes through MediaStore into Pictures; a null insert result
        // throws, and the caller turns that into "false".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
            val resolver = activity.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("no gallery")
            resolver.openOutputStream(uri)?.use { it.write(bytes) }
        } else {
            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
            val file = File(dir, name).apply { writeBytes(bytes) }
            MediaScannerConnection.scanFile(activity, arrayOf(file.path), arrayOf("image/png"), null)
        }
    }

    /**
     * Registers a launcher under a fixed key on every call and unregisters it in the callback, so
     * the key is free for the next pick.
     */
    fun choosePhoto(type: String) = onMain {
        Logger2.info(TAG, "choosePhoto: $type")
        val registry = activity.activityResultRegistry
        // Declared before assignment so the callback lambda can refer to the launcher and
        // unregister it.
        var launcher: androidx.activity.result.ActivityResultLauncher<Intent>? = null
        launcher = registry.register("choosePhoto", ActivityResultContracts.StartActivityForResult()) { result ->
            launcher?.unregister()
            val uri = result.data?.data
            val answer = if (result.resultCode == Activity.RESULT_OK && uri != null) {
                // The chosen file is read on the thread that delivers the result.
                val bytes = activity.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
                "data:${activity.contentResolver.getType(uri) ?: "image/*"};base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
            } else ""
            send("choosePhoto", answer)
        }
        launcher.launch(Intent(Intent.ACTION_PICK).setType("image/*"))
    }

    // Vibration
    fun amplitudeVibrate(patterns: String) = DeviceUtils.amplitudeVibrator(patterns)
    fun vibrate(milliseconds: Long) = DeviceUtils.vibrate(milliseconds)

    // Push and Facebook sign-in
    fun registerPush(appId: String) = OneSignal.initWithContext(activity.applicationContext, appId)
    /**
     * Enabled whenever the config has a non-empty Facebook app_id.
     */
    fun isFacebookEnabled() = ConfigReader.readConfig("facebook", "app_id").isNotEmpty()
    fun logoutFacebook() = LoginManager.getInstance().logOut()
    fun loginFacebook() = onMain {
        // A null user id is sent to the page as "".
        LoginManager.getInstance().logIn(activity, listOf("public_profile")) { userId -> send("loginFacebook", userId ?: "") }
    }
}
