/*
 * Robolectric tests for the game web pages ShowAdPage and ThirdWebPage. They cover URL options,
 * the hover menu, the load-error overlay, link handling, the update dialog, the file chooser, back
 * handling and third-game commands. Each test opens a page with open, which builds the activity
 * with the given extras, brings it to resumed and then calls settle. The view helpers find the
 * WebView, loading layout and menu by their child positions, so they depend on the page's view
 * order.
 */
package android.app.content.ad

import android.app.Activity
import android.app.AlertDialog
import android.app.content.widget.LoadingLayout
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.util.AppGlobals
import game.GameLauncher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import testing.app
import testing.grantNetwork
import testing.settle

@RunWith(RobolectricTestRunner::class)
class GamePageTest {
    /**
     * Asks for landscape, a hover menu with confirmation at half the height, a hidden navigation
     * bar and a safe cutout; the first test checks each of these.
     */
    private val options = "orientation=landscape&hoverMenu=true&hoverMenuConfirm=true&hoverMenuYPos=0.5&navBar=false&safeCutout=true"

    @Before
    fun setUp() {
        // Runs before every test, so each page starts with network granted and GameLauncher set
        // up.
        grantNetwork()
        GameLauncher.setup(app, false)
    }

    private fun <T : ShowAdPage> open(page: Class<T>, vararg extras: Pair<String, Any>): T {
        val intent = Intent(app, page)
        // Booleans stay Boolean extras and every other value becomes a string extra, so "url"
        // always arrives as text.
        extras.forEach { (key, value) -> if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value.toString()) }
        return Robolectric.buildActivity(page, intent).setup().get().also { settle() }
    }

    /**
     * The content view's first child is the page frame holding the WebView at index 0 and the
     * LoadingLayout at 1; a second child is the hover menu, and getChildAt gives null when there
     * is none.
     */
    private val Activity.frame get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as FrameLayout
    private val Activity.webView get() = frame.getChildAt(0) as WebView
    private val Activity.loading get() = frame.getChildAt(1) as LoadingLayout
    private val Activity.menu get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(1) as TextView?

    @Test
    fun gamePageAppliesTheUrlOptionsAndTheMenuExitsAfterConfirm() {
        val page = open(ShowAdPage::class.java, "url" to "http://127.0.0.1/game?$options", "isIntGame" to true)
        // The page appends jsb=android.post to the given URL.
        assertEquals("http://127.0.0.1/game?$options&jsb=android.post", shadowOf(page.webView).lastLoadedUrl)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.requestedOrientation)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER, page.window.attributes.layoutInDisplayCutoutMode)
        with(page.webView.settings) {
            // All three file-access settings must be off.
            assertFalse(allowFileAccess || allowFileAccessFromFileURLs || allowUniversalAccessFromFileURLs)
            assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, mixedContentMode)
        }
        val menu = page.menu!!
        val params = menu.layoutParams as FrameLayout.LayoutParams
        // The button's centre sits at half the height; with a height of 800 and a size of 126,
        // topMargin is 400 - 63 = 337, and 337 + 63 = 400.
        assertEquals(page.resources.displayMetrics.heightPixels / 2, params.topMargin + params.height / 2)

        // With confirmation on, a click only opens the dialog, so the page is not finishing yet.
        menu.performClick()
        assertFalse(page.isFinishing)
        // The positive button runs the menu listener, and after settle the page is finishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(page.isFinishing)
    }

    @Test
    fun loadErrorShowsTheOverlayAndRefreshReloads() {
        val page = open(ShowAdPage::class.java, "url" to "http://127.0.0.1/game", "isIntGame" to true)
        val shadow = shadowOf(page.webView)
        // A main-frame request for the page URL, passed with a connection error.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("http://127.0.0.1/game")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "refused"
        }
        shadow.webViewClient.onReceivedError(page.webView, request, error)
        assertEquals(LoadingLayout.STATE_ERROR, page.loading.currentState)
        shadow.webChromeClient.onProgressChanged(page.webView, 100)
        // A later progress of 100 does not hide the error overlay.
        assertEquals(LoadingLayout.STATE_ERROR, page.loading.currentState)

        // This path to the refresh button depends on LoadingLayout's internal view structure.
        val errorLayout = (page.loading.getChildAt(0) as FrameLayout).getChildAt(0) as LinearLayout
        errorLayout.getChildAt(1).performClick()
        assertEquals(1, shadow.reloadInvocations)
        shadow.webChromeClient.onProgressChanged(page.webView, 100)
        // After the reload, progress 100 switches the overlay to the success state.
        assertEquals(LoadingLayout.STATE_SUCCEED, page.loading.currentState)
    }

    @Test
    fun lobbyAndThirdGameLinksCloseThePage() {
        val lobby = "http://127.0.0.1/lobby"
        val page = open(ShowAdPage::class.java, "url" to "http://127.0.0.1/game?lobbyUrl=${Uri.encode(lobby)}")
        val client = shadowOf(page.webView).webViewClient
        // A link on the same host loads inside the WebView and the page stays open.
        client.shouldOverrideUrlLoading(page.webView, "http://127.0.0.1/next")
        assertEquals("http://127.0.0.1/next", shadowOf(page.webView).lastLoadedUrl)
        assertFalse(page.isFinishing)
        // A link to another host leaves the WebView URL unchanged and starts an outside activity
        // for it.
        client.shouldOverrideUrlLoading(page.webView, "https://other.example/page")
        assertEquals("http://127.0.0.1/next", shadowOf(page.webView).lastLoadedUrl)
        assertEquals("https://other.example/page", shadowOf(page).nextStartedActivity.dataString)
        // Opening the lobbyUrl given in the query finishes the page.
        client.shouldOverrideUrlLoading(page.webView, lobby)
        assertTrue(page.isFinishing)

        val other = open(ShowAdPage::class.java, "url" to "http://127.0.0.1/game")
        // An isThirdGame=true parameter in a link also finishes the page.
        shadowOf(other.webView).webViewClient.shouldOverrideUrlLoading(other.webView, "http://127.0.0.1/x?isThirdGame=true")
        assertTrue(other.isFinishing)
    }

    @Test
    fun updateDialogNeverAskIsRemembered() {
        val page = open(ShowAdPage::class.java, "url" to "http://127.0.0.1/game")
        page.webHelper.showUpdateDialog()
        // The neutral button stores false under the dialog key.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        settle()
        assertFalse(AppGlobals.prefStore.getBoolean("sp_show_webview_update_dialog", true))
        // reset clears the latest dialog, so the null check proves the second call showed nothing.
        ShadowAlertDialog.reset()
        page.webHelper.showUpdateDialog()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun fileChooserHandsThePickedUrisToThePage() {
        val page = open(ShowAdPage::class.java, "url" to "http://127.0.0.1/game")
        val chrome = shadowOf(page.webView).webChromeClient
        val results = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { results.add(it) }
        val picked = Uri.parse("content://media/1")

        // The first pick returns a URI, and the second is cancelled.
        chrome.onShowFileChooser(page.webView, callback, null)
        val request = shadowOf(page).nextStartedActivityForResult
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        chrome.onShowFileChooser(page.webView, callback, null)
        shadowOf(page).receiveResult(shadowOf(page).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)

        // The request code must be 103; the picked URI arrives as a one-element array and a cancel
        // passes null.
        assertEquals(103, request.requestCode)
        assertArrayEquals(arrayOf(picked), results[0])
        assertNull(results[1])

        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*", "video/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        chrome.onShowFileChooser(page.webView, callback, params)
        val pick = shadowOf(page).nextStartedActivityForResult.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("*/*", pick.type)
        assertArrayEquals(arrayOf("image/*", "video/*"), pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
    }

    @Test
    fun intGamePageIgnoresBackAndSendsCloseEventOnResume() {
        val page = open(ShowAdPage::class.java, "url" to "http://127.0.0.1/game", "isIntGame" to true)
        // An int-game page evaluates the close event on resume.
        assertEquals("Listener.send('CLOSE_EVENT');", shadowOf(page.webView).lastEvaluatedJavascript)
        // Back does not finish an int-game page.
        page.onBackPressed()
        assertFalse(page.isFinishing)
    }

    @Test
    fun thirdGamePageRunsItsCommand() {
        val html = "<html><body>third</body></html>"
        // Type 1 loads data as HTML; orientation sets the requested orientation and hover adds the
        // menu.
        val page = open(ThirdWebPage::class.java, "isThirdGame" to true,
            "url" to """{"type":1,"data":"$html","hover":true,"orientation":"portrait"}""")
        assertEquals(html, shadowOf(page.webView).lastLoadDataWithBaseURL.data)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, page.requestedOrientation)
        assertTrue(page.menu != null)

        // Type 0 loads data as a URL with jsb=android.post appended.
        val byUrl = open(ThirdWebPage::class.java, "isThirdGame" to true, "url" to """{"type":0,"data":"http://127.0.0.1/third"}""")
        assertEquals("http://127.0.0.1/third?jsb=android.post", shadowOf(byUrl.webView).lastLoadedUrl)
    }
}
