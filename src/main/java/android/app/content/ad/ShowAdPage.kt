/*
 * Hosts a WebView page in a black full-screen frame with a LoadingLayout on top of it, and
 * AdWebHelper does the loading work. onCreate must build the view first, because getView assigns
 * webView before the lazy webHelper is first used. onCreate then reads the "isIntGame" extra and
 * calls setupData. setupData starts keyboard adjustment and initialises the WebView. For
 * third-party games it passes the "url" extra to handleJsCommand, and otherwise it opens the URL
 * after the Google ad ID callback.
 */
package android.app.content.ad

import app.adjust.AdjustHelper
import android.app.content.widget.LoadingLayout
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import app.device.SystemUtils
import keyboard.KeyboardAdjuster
import callaVio.Logger2

open class ShowAdPage : FragmentActivity() {
    private val TAG = "ShowAdPage"
    private lateinit var webView: WebView

    val webHelper: AdWebHelper by lazy {
        AdWebHelper(this, webView)
    }
    private var fitsKeyboard: KeyboardAdjuster? = null
    private var isIntGame = false

    private fun getView(): View {
        val frameLayout = FrameLayout(this)
        frameLayout.setBackgroundColor(Color.BLACK)
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        webView = WebView(this)
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.layoutParams = layoutParams
        frameLayout.addView(webView)

        val loadLayout = LoadingLayout(this)
        loadLayout.layoutParams = layoutParams
        frameLayout.addView(loadLayout)
        webHelper.loadingLayout = loadLayout

        return frameLayout
    }

    private fun setupData(isInnerGamePage: Boolean) {
        if (fitsKeyboard == null) {
            fitsKeyboard = KeyboardAdjuster(this, webView)
        }
        fitsKeyboard?.start()

        val isThirdGame = intent.getBooleanExtra("isThirdGame", false)
        val url = intent.getStringExtra("url") ?: ""

        Logger2.debug("setupData url: $url,isIntGame=$isInnerGamePage,isThirdGame=$isThirdGame")

        // Only the in-game page checks whether the WebView needs an update, and setup goes on even
        // when the dialog is shown.
        if (isInnerGamePage && webHelper.needsWebViewUpdate(this)) {
            webHelper.showUpdateDialog()
        }

        webHelper.initWebView()
        if (isThirdGame) {
            webHelper.handleJsCommand(url)
            return
        }
        // The page loads only when fetchGoogleAdId invokes this callback.
        AdjustHelper.fetchGoogleAdId {
            webHelper.openUrl(url)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        webHelper.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * In in-game mode the back press is dropped, so the back button does not close the activity.
     */
    override fun onBackPressed() {
        if (!isIntGame) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger2.info(TAG, "onCreate: ")
        super.onCreate(savedInstanceState)
        setContentView(getView())
        isIntGame = intent.getBooleanExtra("isIntGame", false)
        webHelper.closeEventEnabled = isIntGame
        setupData(isIntGame)
    }

    override fun onDestroy() {
        Logger2.info("onDestroy: ")
        super.onDestroy()
        fitsKeyboard?.release()
        // The lateinit check avoids an access error when onDestroy runs and webView was never
        // assigned.
        if (this::webView.isInitialized) {
            webView.destroy()
        }
    }

    override fun onResume() {
        Logger2.info(TAG, "onResume: ")
        super.onResume()
        // In in-game mode, every resume applies full screen again and sends a close event again.
        if (isIntGame) {
            SystemUtils.setActivityFullScreen(this)
            webHelper.sendCloseEvent()
        }
    }
}
