// The start command's host: runs the app under Robolectric, as the launcher would, with the
// dispatcher stand-in on this machine, then plays the page's JavaScript: each line of standard
// input goes to the game page's `android.post`, and the answer and any `Listener.send(...)` sent
// back are printed.
package host

import android.Manifest
import android.app.content.ad.ShowAdPage
import android.app.content.ad.WebJsBridge
import android.view.ViewGroup
import android.webkit.WebView
import com.cocos.game.StartActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.settle

@RunWith(RobolectricTestRunner::class)
class AppHost {
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    private fun printStarted() {
        while (true) {
            val intent = app.nextStartedActivity ?: return
            println("started: ${intent.component?.className ?: intent.action} ${intent.dataString ?: ""} ${intent.extras?.let { e -> e.keySet().associateWith { e.get(it) } } ?: ""}")
        }
    }

    @Test
    fun run() {
        app.grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val server = DispatcherServer(System.getProperty("dispatcher.port", "18080").toInt()).start()
        val start = Robolectric.buildActivity(StartActivity::class.java).setup()
        println("StartActivity shown")
        settle(30_000) { app.peekNextStartedActivity() != null }
        server.requests.forEach { (path, request) -> println("dispatcher request: $path $request") }
        println("dispatcher answer: ${server.lastAnswer}")
        val intent = app.peekNextStartedActivity()
        printStarted()
        if (intent?.component?.className != ShowAdPage::class.java.name) {
            println("no game page started; StartActivity finishing=${start.get().isFinishing}")
            server.stop()
            return
        }
        val page = Robolectric.buildActivity(ShowAdPage::class.java, intent).setup().get()
        settle(500)
        val frame = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val webView = frame.getChildAt(0) as WebView
        val shadow = shadowOf(webView)
        println("game page loaded: ${shadow.lastLoadedUrl}")
        val bridge = shadow.getJavascriptInterface("android") as WebJsBridge
        var lastJs = shadow.lastEvaluatedJavascript
        println("bridge ready: one JSON request per line")
        System.`in`.bufferedReader().forEachLine { line ->
            println("answer: ${bridge.post(line)}")
            val deadline = System.currentTimeMillis() + 1500
            while (System.currentTimeMillis() < deadline) {
                settle(50)
                if (shadow.lastEvaluatedJavascript != lastJs) {
                    lastJs = shadow.lastEvaluatedJavascript
                    println("page got: $lastJs")
                }
            }
            printStarted()
        }
        server.stop()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.graphicsMode", "NATIVE")
            val result = JUnitCore().run(AppHost::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
