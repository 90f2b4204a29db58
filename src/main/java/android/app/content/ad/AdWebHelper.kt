/*
 * Runs one WebView for a FragmentActivity: it loads web pages or inline HTML, exposes a native
 * JavaScript bridge, and decides where each navigation goes. initWebView must run first, because
 * it applies the settings, registers the bridge object and installs the clients. Those client
 * callbacks share the pageFinished and receivedError flags with the loadingLayout refresh
 * listener. openUrl and handleJsCommand then load content, apply screen options and store lobbyUrl
 * and pageHost. shouldOverrideUrlLoading later uses those two values to finish the activity, stay
 * in the view or hand the link to the browser. File chooser results only arrive if the host
 * activity forwards them to onActivityResult.
 */
package android.app.content.ad

import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.app.content.widget.LoadingLayout
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.text.TextUtils
import android.webkit.ConsoleMessage
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.FragmentActivity

import game.bridge.IntGameBridge

import app.device.DeviceUtils
import app.device.SystemUtils

import game.GameSdk

import callaVio.Logger2

import app.util.AppGlobals
import app.util.BrowserUtils
import app.util.JsonUtils
import app.util.ValueUtils

import java.net.URLDecoder

class AdWebHelper(private val activity: FragmentActivity, private val webView: WebView) {
    private val TAG = "WebHelper"
    private val jsInterfaceName = "android"
    /**
     * Joined with jsInterfaceName as "android.post", which openUrl adds to every URL as the jsb
     * query value when the URL does not already carry one.
     */
    private val jsbMethod = "post"

    private var webMenu: WebMenu? = null
    private var updateDialog: AlertDialog? = null
    private var bridge: IntGameBridge? = null
    /**
     * Set by onShowFileChooser and answered in onActivityResult; the WebView waits on it until
     * onReceiveValue is called.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Ties the chooser intent started in onShowFileChooser to the result checked in
     * onActivityResult.
     */
    private val fileChooserRequestCode = 103
    /**
     * Gates both sendCloseEvent and the error screen shown from onReceivedError.
     */
    var closeEventEnabled = false

    var loadingLayout: LoadingLayout? = null
    /**
     * Both stay empty until openUrl parses a URL; they are compared against every later
     * navigation.
     */
    private var lobbyUrl: String = ""
    private var pageHost: String = ""
    /**
     * Set by onPageFinished and reset only by the refresh listeners, so after the first finish,
     * load errors no longer show the error screen.
     */
    private var pageFinished = false
    /**
     * While true, onProgressChanged stops switching the loading layout, so progress updates do not
     * cover the error view.
     */
    private var receivedError: Boolean = false


    /**
     * Delegates to WebMenu.refresh and does nothing before showHoverMenu has created the menu.
     */
    fun dismissMenu() {
        webMenu?.refresh()
    }

    /**
     * Expects a JSON object with orientation, hover, type and data. Type 1 renders data as inline
     * HTML; any other type, including a missing one (optInt gives 0), treats data as a URL. For
     * example, {"type":1,"data":"<p>x</p>"} renders the paragraph. Parse or load failures are
     * printed and otherwise ignored.
     */
    fun handleJsCommand(data: String) {
        try {
            val json = JsonUtils.parseJsonObject(data)
            val screen = json.optString("orientation")

            SystemUtils.setOrientation(activity, screen)

            val hoverMenu = json.optBoolean("hover")
            if (hoverMenu) showHoverMenu()

            val type = json.optInt("type")
            val data = json.optString("data")
            // The retry handler clears both flags before reloading; otherwise a stale
            // receivedError would keep onProgressChanged from ever showing success.
            loadingLayout?.refreshListener = {
                pageFinished = false
                receivedError = false
                webView.reload()
            }
            if (type == 1) {
                webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null)
            } else {
                // withOptions is false because orientation and hover already came from the JSON,
                // so the URL's own screen and menu parameters are not applied.
                openUrl(data, withOptions = false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun openUrl(loadUrl: String, withOptions: Boolean = true) {
        try {
            // update url params
            val fixedUrl = ValueUtils.appendMissingParams(
                loadUrl,
                "jsb" to "$jsInterfaceName.$jsbMethod"
            )
            val urlDecoded = URLDecoder.decode(fixedUrl, "UTF-8")
            val uri = Uri.parse(urlDecoded)
            lobbyUrl = uri.getQueryParameter("lobbyUrl") ?: ""
            pageHost = uri.host ?: ""
            Logger2.verbose(TAG, "loadUrl: url=$fixedUrl")
            Logger2.verbose(TAG, "loadUrl: lobbyUrl=$lobbyUrl")

            if (withOptions) {
                // All option flags default to false when absent, and orientation is null when
                // absent.
                val queryOrientation = uri.getQueryParameter("orientation")
                val queryMenuHover = uri.getBooleanQueryParameter("hoverMenu", false)
                val queryMenuConfirm = uri.getBooleanQueryParameter("hoverMenuConfirm", false)
                val queryMenuYPos = uri.getQueryParameter("hoverMenuYPos")
                val queryNavigationBar = uri.getBooleanQueryParameter("navBar", false)
                val querySafeCutout = uri.getBooleanQueryParameter("safeCutout", false)

                Logger2.verbose(
                    TAG,
                    "loadUrl: orientation=$queryOrientation,hoverMenu=$queryMenuHover,navBar=$queryNavigationBar,safeCutout=$querySafeCutout"
                )

                SystemUtils.setScreenOptions(
                    activity,
                    queryOrientation,
                    querySafeCutout,
                    queryNavigationBar
                )
                if (queryMenuHover) {
                    // hoverMenuYPos goes through ValueUtils.toFloat with 0.35f as the second
                    // argument, the same value as showHoverMenu's default.
                    showHoverMenu(queryMenuConfirm, ValueUtils.toFloat(queryMenuYPos, 0.35f))
                }
            }
            // Installs the same retry behaviour as handleJsCommand, so whichever loader ran last
            // owns the listener.
            loadingLayout?.refreshListener = {
                pageFinished = false
                receivedError = false
                webView.reload()
            }

            // The encoded fixedUrl is loaded, not the decoded copy used only to read parameters.
            webView.loadUrl(fixedUrl)

        } catch (e: Exception) {
            // A decoding or parsing failure lands here, and nothing is loaded.
            e.printStackTrace()
        }
    }

    /**
     * Returns early if the activity is going away, the user chose Never Ask, or the dialog is
     * already showing. Otherwise it builds a new dialog each time.
     */
    fun showUpdateDialog() {
        if (activity.isFinishing || activity.isDestroyed) return
        val shouldShow = AppGlobals.prefStore.getBoolean("sp_show_webview_update_dialog", true)
        if (!shouldShow) return
        if (updateDialog != null && updateDialog?.isShowing == true) return


        val msg = "Please upgrade Android System WebView for a better experience."
        val builder =
            AlertDialog.Builder(activity).setMessage(msg)
                .setPositiveButton("Confirm") { _, _ ->
                    dismissUpdateDialog()
                    // Opens the store listing for the Android System WebView package.
                    SystemUtils.openStore(activity, "com.google.android.webview")
                }
                .setNegativeButton("Cancel") { _, _ ->
                    dismissUpdateDialog()
                }
                .setNeutralButton("Never Ask") { _, _ ->
                    dismissUpdateDialog()
                    // Persists the opt-out that the check at the top of this method reads.
                    AppGlobals.prefStore.putBoolean("sp_show_webview_update_dialog", false)
                }
        updateDialog = builder.create()

        updateDialog?.show()
    }

    private fun dismissUpdateDialog() {
        updateDialog?.dismiss()
        // Clearing the reference lets the isShowing guard pass on the next call.
        updateDialog = null
    }


    /**
     * Creates the menu once and reuses it. Each call overwrites needConfirm and posY before
     * showing it; the menu's listener finishes the activity.
     */
    private fun showHoverMenu(needConfirm: Boolean = false, posY: Float = 0.35f) {
        if (webMenu == null) {
            val menu = WebMenu(activity)
            menu.setMenuListener { activity.finish() }
            webMenu = menu
        }
        webMenu?.needConfirm = needConfirm
        webMenu?.posY = posY
        webMenu?.show()
    }


    /**
     * A single pick arrives as dataString and yields one Uri; a multiple pick arrives as clipData,
     * and each item's uri is collected. Cancel, missing data, or neither form sends null, which
     * the WebView treats as a cancelled chooser. Other request codes are ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            if (requestCode == fileChooserRequestCode) {
                if (fileChooserCallback != null) {
                    if (resultCode == RESULT_OK && data != null) {
                        if (!TextUtils.isEmpty(data.dataString)) {
                            val result = arrayOf(Uri.parse(data.dataString))
                            fileChooserCallback?.onReceiveValue(result)
                        } else {
                            if (data.clipData != null) {
                                val clipData = data.clipData
                                val uriList = ArrayList<Uri>()
                                for (i in 0 until clipData!!.itemCount) {
                                    val item = clipData.getItemAt(i)
                                    uriList.add(item.uri)
                                }
                                fileChooserCallback?.onReceiveValue(uriList.toTypedArray())
                            } else {
                                fileChooserCallback?.onReceiveValue(null)
                                fileChooserCallback = null
                                return
                            }
                        }
                    } else {
                        fileChooserCallback?.onReceiveValue(null)
                        fileChooserCallback = null
                        return
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger2.errorThrowable(TAG, "onActivityResult: ", e)
        }
    }

    /**
     * Runs the page's Listener.send with CLOSE_EVENT only when closeEventEnabled is set; the
     * script result is discarded.
     */
    fun sendCloseEvent() {
        if (closeEventEnabled)
            webView.evaluateJavascript("Listener.send('CLOSE_EVENT');", null)
    }


    /**
     * Reads the Chrome major version from a temporary WebView's user agent. For "...
     * Chrome/63.0.3239.111 Mobile ...", the substring up to the next space becomes
     * "63.0.3239.111", then the major part "63", and 63 < 64 returns true. If there is no
     * "Chrome/" or no dot, substring or toInt throws, and the method returns false.
     */
    fun needsWebViewUpdate(context: Context): Boolean {
        var needUpdate = false
        try {
            val latestVersionSupport = 64
            // Creating a WebView requires the UI thread, so this method must be called there.
            val tempView = WebView(context)
            val ua = tempView.settings.userAgentString
            Logger2.verbose(TAG, "needUpdate: ua=$ua")
            val start = ua.indexOf("Chrome/")
            val end = ua.indexOf(" ", start)
            val verStr = ua.substring(start, end)
            val ver = verStr.replace("Chrome/", "")
            val mainVer = ver.substring(0, ver.indexOf("."))
            val mainVerCode = mainVer.toInt()
            needUpdate = mainVerCode < latestVersionSupport
            Logger2.verbose(TAG, "needUpdate: isNeedUpdate=$needUpdate")
            tempView.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
            Logger2.errorThrowable(TAG, "needUpdate: ", e)
        }
        return needUpdate
    }

    fun initWebView() {
        // Remote debugging follows GameSdk.isDebug.
        WebView.setWebContentsDebuggingEnabled(GameSdk.isDebug)
        webView.apply {
            keepScreenOn = true
            if (DeviceUtils.needFocus()) {
                requestFocus()
            }
            isEnabled = true
            settings.apply {
                defaultTextEncodingName = "utf-8"
                javaScriptEnabled = true
            }

            // Page script reaches this object as window.android, matching the jsb value openUrl
            // adds. The wrapped bridge is kept in the bridge field.
            val bridgeProxy = WebJsBridge(activity, webView)
            bridge = bridgeProxy.bridge
            addJavascriptInterface(bridgeProxy, jsInterfaceName)

            settings.apply {
                builtInZoomControls = false
                displayZoomControls = false
                useWideViewPort = true
                layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
                loadWithOverviewMode = true
                setSupportZoom(false)
                textZoom = 100
                javaScriptCanOpenWindowsAutomatically = true
                mediaPlaybackRequiresUserGesture = false
                allowContentAccess = true
                allowFileAccess = false
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
                domStorageEnabled = true
                cacheMode = WebSettings.LOAD_DEFAULT
                databaseEnabled = true
                // Compatibility mode lets some HTTP subresources load on HTTPS pages.
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
            Logger2.verbose(TAG, "initWebView: ${settings.userAgentString}")

            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    Logger2.warn(TAG, "onPageFinished: $url")
                    pageFinished = true
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    Logger2.warn(TAG, "onPageStarted: $url")

                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
                ) {
                    // This callback also fires for failed subresources. The error screen appears
                    // only before the first page finish, and only when closeEventEnabled is set.
                    if (!pageFinished && closeEventEnabled) {
                        receivedError = true
                        loadingLayout?.showError()
                    }
                    Logger2.warn(
                        TAG,
                        "onReceivedError:${error.errorCode},description:${error.description}"
                    )

                }

                override fun onReceivedHttpError(
                    view: WebView,
                    request: WebResourceRequest,
                    errorResponse: WebResourceResponse
                ) {
                    super.onReceivedHttpError(view, request, errorResponse)
                    Logger2.warn(TAG, "onReceivedHttpError:$errorResponse")

                }

                override fun onReceivedSslError(
                    view: WebView,
                    handler: SslErrorHandler,
                    error: SslError
                ) {
                    // The base implementation cancels the load, so SSL errors stop the request and
                    // are only logged here.
                    super.onReceivedSslError(view, handler, error)
                    Logger2.warn(TAG, "onReceivedSslError:$error")

                }

                // An empty URL, isThirdGame=true, or a decoded URL equal to lobbyUrl finishes the
                // activity. The same host as pageHost loads in this view; any other host goes to
                // the browser. Returning true in every case means the WebView never navigates on
                // its own, and exceptions are swallowed.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                    Logger2.warn(TAG, "shouldOverrideUrlLoading  URL:$url")
                    try {
                        val uri = Uri.parse(url)
                        val isThirdGame = uri.getBooleanQueryParameter("isThirdGame", false)
                        if (url.isEmpty() || isThirdGame || URLDecoder.decode(
                                url,
                                "UTF-8"
                            ) == lobbyUrl
                        ) {
                            activity.finish()
                        } else if (uri.host == pageHost) {
                            view?.loadUrl(url)
                        } else {
                            // Other sites leave the view, and the native bridge with it.
                            BrowserUtils.openInBrowser(activity, url)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return true
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    // Only messages containing "Cocos Creator" are logged. A null message becomes
                    // the string "null" and is skipped.
                    if (consoleMessage?.message().toString().contains("Cocos Creator")) {
                        val msg = consoleMessage?.message()
                        val line = consoleMessage?.lineNumber()
                        val sourceId = consoleMessage?.sourceId()
                        Logger2.verbose(
                            TAG,
                            "onConsoleMessage: $msg -- From line $line of $sourceId"
                        )
                    }
                    return super.onConsoleMessage(consoleMessage)
                }

                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    Logger2.warn(
                        TAG,
                        "onProgressChanged: $newProgress,isReceivedError=$receivedError,isPageFinished=$pageFinished"
                    )
                    // Progress 100 shows success, and lower values show idle. Both are skipped
                    // once an error has been recorded.
                    if (!receivedError) {
                        ValueUtils.runIf(
                            newProgress > 99,
                            ifBlock = { loadingLayout?.showSuccess() },
                            elseBlock = { loadingLayout?.showIdle() })
                    }
                }

                override fun onShowFileChooser(
                    view: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    Logger2.verbose(TAG, "onShowFileChooser: ")
                    fileChooserCallback = filePathCallback
                    val intent = Intent(Intent.ACTION_PICK)
                    val acceptTypes = fileChooserParams?.acceptTypes?.filter { it.isNotEmpty() }
                    if (acceptTypes != null) {
                        if (acceptTypes.isEmpty()) {
                            intent.type = "*/*"
                        } else {
                            intent.type = if (acceptTypes.size == 1) acceptTypes[0] else "*/*"
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray())
                        }
                    } else {
                        intent.type = "*/*"
                    }
                    // The result only reaches onActivityResult if the host activity forwards it
                    // with request code 103.
                    activity.startActivityForResult(
                        Intent.createChooser(intent, "File Chooser"),
                        fileChooserRequestCode
                    )
                    return true
                }
            }
        }
    }
}
