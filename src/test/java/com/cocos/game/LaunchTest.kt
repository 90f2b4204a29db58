/*
 * Runs StartActivity against a local DispatcherServer on port 18080 to check how the dispatcher
 * reply decides whether the game opens and how. Setup grants network access, stores an install
 * referrer and clears the stored game URL. Each test then launches the activity and waits for a
 * started activity or a recorded request. With the switch on, the reply sets the game URL,
 * country, brand and analytics and opens ShowAdPage. With the switch off, only a stored URL leads
 * into the game. The last tests call GameLauncher directly to check config parsing and falling
 * back to another domain.
 */
package com.cocos.game

import android.app.content.ad.ShowAdPage
import android.content.Intent
import app.device.AppInfo
import app.util.AppGlobals
import cn.thinkingdata.analytics.TDAnalytics
import game.GameLauncher
import game.GameSdk
import host.DispatcherServer
import java.net.ServerSocket
import org.junit.After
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
import testing.app
import testing.grantNetwork
import testing.settle

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * A new server starts with each test instance and tearDown stops it, which frees the fixed
     * port for the next test.
     */
    private val server = DispatcherServer(18080).start()
    /**
     * Robolectric records every activity the app starts; each nextStartedActivity call takes the
     * oldest one off that list.
     */
    private val started get() = shadowOf(app)

    @Before
    fun setUp() {
        grantNetwork()
        GameSdk.context = app
        AppGlobals.prefStore.putString("sp_Install_Referrer", "utm_source=test")
        AppGlobals.prefStore.putString("SP_GAME_URL", "")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Waits up to 20 s for a request or a started activity, then up to 3 s more for an activity;
     * launches that are blocked simply use up that wait.
     */
    private fun launch() = Robolectric.buildActivity(StartActivity::class.java).setup().also {
        settle(20_000) { started.peekNextStartedActivity() != null || server.requests.isNotEmpty() }
        settle(3000) { started.peekNextStartedActivity() != null }
    }

    @Test
    fun switchOnEntersTheGameAndConfiguresTracking() {
        server.childBrand = "child"
        val start = launch()
        // Exactly one dispatcher request is expected; its JSON body carries the stored referrer
        // and the app's fields.
        val request = server.requests.single().second
        assertEquals("utm_source=test", request.getString("referrer"))
        assertEquals("cocos", request.getString("parent_brd"))
        assertEquals(4, request.getInt("version"))
        assertEquals("apk", request.getString("app_type"))
        assertEquals(server.gameUrl, AppGlobals.prefStore.getString("SP_GAME_URL"))
        assertEquals("BR", AppGlobals.prefStore.getString("SP_GAME_COUNTRY"))
        assertEquals("child", GameSdk.getBrand())
        assertEquals("td-app-id", TDAnalytics.appId)
        val intent = started.nextStartedActivity
        assertEquals(ShowAdPage::class.java.name, intent.component?.className)
        assertEquals(server.gameUrl, intent.getStringExtra("url"))
        assertTrue(intent.getBooleanExtra("isIntGame", false))
        assertTrue(start.get().isFinishing)
    }

    @Test
    fun switchOffDecidesByTheStoredUrl() {
        // With the switch off and no stored URL, nothing starts and the activity stays open.
        server.switchOn = false
        val blocked = launch()
        assertNull(started.nextStartedActivity)
        assertFalse(blocked.get().isFinishing)

        // A stored game URL lets the next launch enter the game even though the switch is off.
        AppGlobals.prefStore.putString("SP_GAME_URL", server.gameUrl)
        launch()
        assertEquals(server.gameUrl, started.nextStartedActivity.getStringExtra("url"))
    }

    @Test
    fun unreachableJumpUrlsLeaveNoGameUrl() {
        // The first URL points at a path the server does not serve and the second cannot be
        // parsed, so neither becomes the game URL.
        server.jumpUrls = "${server.baseUrl}missing|not a url"
        val start = launch()
        assertNull(started.nextStartedActivity)
        assertFalse(start.get().isFinishing)
    }

    @Test
    fun h5Type2OpensTheBrowser() {
        server.h5Type = 2
        launch()
        val intent = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Type 2 opens the game URL in a browser, with openBrowser=true appended.
        assertEquals("${server.gameUrl}?openBrowser=true", intent.dataString)
    }

    @Test
    fun incompleteConfigIsNotValid() {
        GameLauncher.setup(app, false)
        GameLauncher.configure("cocos", "official", true)
        // This config holds only hostDomain and a dispatcher path, which the test expects to be
        // rejected as incomplete.
        GameLauncher.parseConfig("""{"hostDomain":"${server.baseUrl}","interface":{"dispatcher":"api/dispatcher"}}""")
        assertFalse(GameLauncher.configValid)
        // An absent metadata key reads as an empty string.
        assertEquals("", AppInfo.getMetaData("APP_MISSING"))
    }

    @Test
    fun dispatcherMovesToTheNextDomainWhenOneIsDown() {
        // Opens and closes a socket to get a port with nothing listening, so the first domain
        // refuses the connection.
        val closedPort = ServerSocket(0).use { it.localPort }
        GameLauncher.setup(app, false)
        GameLauncher.configure("cocos", "official", true)
        // hostDomain lists domains separated by |; the first is down, so the dispatcher call has
        // to reach the second one.
        GameLauncher.parseConfig("""{"hostDomain":"http://127.0.0.1:$closedPort/|${server.baseUrl}","interface":{"dispatcher":"api/dispatcher","enc":"none"}}""")
        var configured = false
        GameLauncher.checkConfig(onConfigured = { configured = true }, onBlocked = null)
        settle(20_000) { configured }
        // Only the working server records a request, and it arrives at the dispatcher path.
        assertEquals("/api/dispatcher", server.requests.single().first)
        assertTrue(configured)
    }
}
