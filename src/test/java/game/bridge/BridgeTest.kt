/*
 * Drives WebJsBridge, the object ShowAdPage registers in its WebView under the JavaScript name
 * android. Each call is posted as JSON that holds a methodName and a parameters array. Setup
 * grants network access, builds the SDK, opens ShowAdPage for a game URL, then takes the WebView
 * from the content view and reads its bridge. Methods that answer at once return their answer from
 * post. Others reply later by evaluating Listener.send in the WebView, which awaitSend waits for
 * and unpacks. The tests cover page control, device and app info, Adjust, the clipboard, stored
 * data, sharing, images, vibration, push and sign-in, channel data and bad requests.
 */
package game.bridge

import android.app.content.ad.ShowAdPage
import android.app.content.ad.ThirdWebPage
import android.app.content.ad.WebJsBridge
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Vibrator
import android.provider.MediaStore
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import app.util.AppGlobals
import cn.thinkingdata.analytics.TDAnalytics
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.onesignal.OneSignal
import host.DispatcherServer
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import testing.app
import testing.setUpGameSdk
import testing.grantNetwork
import testing.settle

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private lateinit var page: ShowAdPage
    private lateinit var webView: WebView
    private lateinit var bridge: WebJsBridge
    /**
     * Each nextStartedActivity call takes the oldest activity the app has started off
     * Robolectric's record.
     */
    private val started get() = shadowOf(app)

    @Before
    fun setUp() {
        grantNetwork()
        setUpGameSdk(true)
        val intent = Intent(app, ShowAdPage::class.java).putExtra("url", "http://127.0.0.1/game").putExtra("isIntGame", true)
        page = Robolectric.buildActivity(ShowAdPage::class.java, intent).setup().get()
        settle()
        // The WebView is the first child of the first child under android.R.id.content.
        webView = (page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView
        bridge = shadowOf(webView).getJavascriptInterface("android") as WebJsBridge
    }

    /**
     * Wraps the arguments as a JSON array under parameters, posts the call, then settles for 100
     * ms so work it queued has run before the asserts.
     */
    private fun post(method: String, vararg parameters: Any): String =
        bridge.post(JSONObject().put("methodName", method).put("parameters", JSONArray(parameters)).toString()).also { settle(100) }

    /**
     * Waits up to 10 s for the last evaluated script to be Listener.send for this method, then
     * strips the call so its arguments can be parsed as a JSON array; for example,
     * Listener.send('saveImage', "true"); yields the string true.
     */
    private fun awaitSend(method: String): String {
        settle(10_000) { shadowOf(webView).lastEvaluatedJavascript?.startsWith("Listener.send('$method'") == true }
        val js = shadowOf(webView).lastEvaluatedJavascript
        return JSONArray("[" + js.removePrefix("Listener.send('$method', ").removeSuffix(");") + "]").getString(0)
    }

    @Test
    fun pageControl() {
        // The string 0 sets requestedOrientation to 0.
        post("setScreenOrientation", "0")
        assertEquals(0, page.requestedOrientation)
        // The command JSON is passed unchanged as ThirdWebPage's url extra, with isThirdGame set.
        val command = """{"type":0,"data":"http://127.0.0.1/third"}"""
        post("onWebViewLoadChanged", command)
        started.nextStartedActivity.let {
            assertEquals(ThirdWebPage::class.java.name, it.component?.className)
            assertEquals(command, it.getStringExtra("url"))
            assertTrue(it.getBooleanExtra("isThirdGame", false))
        }
        post("openUrlByWebView", "http://127.0.0.1/other")
        started.nextStartedActivity.let {
            assertEquals(ShowAdPage::class.java.name, it.component?.className)
            assertEquals("http://127.0.0.1/other", it.getStringExtra("url"))
        }
        post("openUrlByBrowser", "http://127.0.0.1/web")
        assertEquals(Uri.parse("http://127.0.0.1/web"), started.nextStartedActivity.data)
        // The package is not installed, so openApp opens its market details link instead.
        post("openApp", "com.example.absent", "")
        assertEquals("market://details?id=com.example.absent", started.nextStartedActivity.dataString)
        post("loadUrl", "http://127.0.0.1/next")
        assertEquals("http://127.0.0.1/next", shadowOf(webView).lastLoadedUrl)
        post("close")
        assertTrue(page.isFinishing)
    }

    @Test
    fun deviceAndAppInfo() {
        // Every answer comes back as a string, including version codes and booleans.
        assertEquals("com.cocos.game", post("getPackageName"))
        assertEquals("cocos", post("getBrand"))
        assertEquals("official", post("getChannel"))
        assertEquals("1", post("getClientVersionCode"))
        assertEquals("1.0", post("getBuildVersion"))
        assertEquals("4", post("getBridgeVersion"))
        assertEquals("Cocos Game", post("getAppName"))
        assertEquals(android.os.Build.VERSION.SDK_INT.toString(), post("getSystemVersionCode"))
        val deviceId = post("getDeviceID")
        assertTrue(deviceId.isNotEmpty())
        // commonData carries the same id that getDeviceID returns, under aid.
        assertEquals(deviceId, JSONObject(post("commonData")).getString("aid"))
        assertTrue(JSONObject(post("getDeviceInfo")).has("cpuInfo"))
        assertTrue(JSONObject(post("memoryInfo")).has("DeviceTotalMem"))
        assertEquals("false", post("isCanHotUpdate"))
        // The HTTPDNS answer follows the stored flag, so it turns true once the flag is set.
        AppGlobals.prefStore.putBoolean("SP_GAME_HTTPDNS", true)
        assertEquals("true", post("isHttpDnsEnable"))
    }

    @Test
    fun adjustEventTokensAreSentOnce() {
        // Starts Adjust with a token, then sends the same start token twice; only one package for
        // tok1 may be added.
        post("initAdjustID", "abcdefghijkl")
        post("trackAdjustEventStart", "tok1")
        post("trackAdjustEventStart", "tok1")
        val added = { ShadowLog.getLogsForTag("Adjust").count { it.msg.contains("Added package") && it.msg.contains("event'tok1'") } }
        settle(10_000) { added() > 0 }
        // Waits another 500 ms so that a second package, if one were sent, would have time to show
        // up.
        settle(500)
        assertEquals(1, added())
    }

    @Test
    fun clipboardCopiesAndReads() {
        post("copyText", "abc")
        assertEquals("abc", post("getCopiedText"))
    }

    @Test
    fun gameDataAndAccountAreStored() {
        // The value is stored under the key with _int in front, as getCocosAllData shows for
        // level.
        post("setCocosData", "level", "7")
        assertEquals("7", post("getCocosData", "level"))
        assertEquals("7", JSONObject(post("getCocosAllData")).getString("_intlevel"))
        post("saveGameUrl", "http://127.0.0.1/saved")
        assertEquals("http://127.0.0.1/saved", AppGlobals.prefStore.getString("SP_GAME_URL"))
        val account = """{"user_id":"u-42","name":"n"}"""
        // Saving the account also identifies the user to analytics, so its user_id becomes the
        // account id.
        post("saveAccountInfo", account)
        assertEquals(account, post("getAccountInfo"))
        assertEquals("u-42", TDAnalytics.accountId)
    }

    @Test
    fun sharingSendsTextAndImages() {
        post("shareToWhatsApp", "hello")
        started.nextStartedActivity.let {
            assertEquals("com.whatsapp", it.`package`)
            assertEquals("hello", it.getStringExtra(Intent.EXTRA_TEXT))
        }
        // The payload is not a real PNG; the test expects its decoded bytes to be written
        // unchanged to a file behind the app's file provider.
        val png = Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.NO_WRAP)
        post("shareToThirdPartApp", "1", "data:image/png;base64,$png", "jp.naver.line.android")
        val stream = started.nextStartedActivity.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.cocos.game.fileProvider", stream.authority)
        assertArrayEquals(byteArrayOf(1, 2, 3), app.contentResolver.openInputStream(stream)!!.readBytes())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun promotionImageGetsAQrCodeAndIsSaved() {
        // A second server on its own port serves the promotion image from memory.
        val server = DispatcherServer().start()
        // A plain yellow 400 by 400 image leaves the QR code as the only pattern in the result.
        val image = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.YELLOW) }
        server.files["/promo.png"] = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        post("preloadPromotionImage", "${server.baseUrl}promo.png")
        assertEquals("true", awaitSend("preloadPromotionImage"))
        server.stop()

        // Places a QR code for the URL on the preloaded image, using the numbers as given, and
        // returns the result as a PNG data URL.
        val dataUrl = post("synthesizePromotionImage", "https://x.y/?r=1", 0.1, 0.1, 0.5)
        val bytes = Base64.decode(dataUrl.removePrefix("data:image/png;base64,"), Base64.DEFAULT)
        val result = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val pixels = IntArray(result.width * result.height).also { result.getPixels(it, 0, result.width, 0, 0, result.width, result.height) }
        // Decoding the result with ZXing checks that the code holds the URL.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(result.width, result.height, pixels))))
        assertEquals("https://x.y/?r=1", decoded.text)

        // Saving inserts exactly one row into the external images collection.
        post("saveImage", dataUrl)
        assertEquals("true", awaitSend("saveImage"))
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(app.contentResolver).insertStatements.single().uri)

        val photo = Uri.parse("content://com.example.files/photo/1")
        shadowOf(app.contentResolver).registerInputStream(photo, java.io.ByteArrayInputStream(byteArrayOf(9, 8)))
        // choosePhoto starts an activity for a result; answering RESULT_OK with the registered
        // content URI makes it send the photo bytes back as a data URL.
        post("choosePhoto", "1")
        shadowOf(page).receiveResult(shadowOf(page).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, Intent().setData(photo))
        assertEquals("data:image/*;base64," + Base64.encodeToString(byteArrayOf(9, 8), Base64.NO_WRAP), awaitSend("choosePhoto"))
    }

    @Test
    fun vibratorRuns() {
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        post("continuedVibrator", "200")
        assertEquals(200L, vibrator.milliseconds)
        // The pattern given is 0,200,100,300; the test expects only the first three values, 0, 200
        // and 100, in the vibrator's pattern.
        post("amplitudeVibrator", "0,200,100,300")
        assertArrayEquals(longArrayOf(0, 200, 100), vibrator.pattern)
    }

    @Test
    fun pushAndFacebookSignIn() {
        // OneSignal is started with the app id that was passed in.
        post("openOneSignalPush", "push-app")
        assertEquals("push-app", OneSignal.appId)
        // Facebook is reported as disabled, and a login attempt sends back an empty string.
        assertEquals("false", post("isFacebookEnable"))
        post("loginFacebook")
        assertEquals("", awaitSend("loginFacebook"))
    }

    @Test
    fun channelDataIsEmptyWithoutAChannelBlock() {
        // With no channel block, both channel lookups answer empty.
        assertEquals("", post("getWalleData", "cvp"))
        assertEquals("", post("getAgentID"))
    }

    @Test
    fun badRequestsAnswerEmpty() {
        // The string undefined, text that is not JSON and an unknown method each return an empty
        // string rather than throwing.
        assertEquals("", bridge.post("undefined"))
        assertEquals("", bridge.post("not json"))
        assertEquals("", post("noSuchMethod"))
    }
}
