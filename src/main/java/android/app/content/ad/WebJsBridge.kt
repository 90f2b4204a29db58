/*
 * Connects page JavaScript to IntGameBridge. Requests that come through post are dispatched and
 * answered synchronously. Results that the bridge pushes through JsCallback run as JavaScript in
 * the same WebView.
 */
package android.app.content.ad

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import game.bridge.IntGameBridge
import game.bridge.JsBridgeDispatcher
import game.bridge.JsResultCallback
import app.util.AppGlobals
import kotlinx.coroutines.launch
import callaVio.Logger2

class WebJsBridge(activity: FragmentActivity, private val webView: WebView) {
    private val tag = "IntJsInterface"
    val bridge by lazy { IntGameBridge(JsCallback()) }
    private val requestHandler by lazy { JsBridgeDispatcher(bridge) }

    init {
        bridge.attachActivity(activity)
        bridge.setWebView(webView)
    }

    private fun evaluateJs(js: String) {
        Logger2.debug(tag, "evaluateJs: $js")
        // evaluateJavascript is launched in AppGlobals.mainScope, not run on the caller's thread,
        // and its callback only logs the returned value.
        AppGlobals.mainScope.launch {
            webView.evaluateJavascript(js) {
                Logger2.debug(tag, "evaluateJs onReceiveValue: $it")
            }
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun post(request: String): String {
        return requestHandler.dispatch(request)
    }

    private inner class JsCallback : JsResultCallback {
        override fun onResult(js: String) {
            evaluateJs(js)
        }
    }
}
