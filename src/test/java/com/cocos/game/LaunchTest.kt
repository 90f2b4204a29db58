package com.cocos.game

import android.app.content.ad.ShowAdPage
import host.DispatcherServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val server = DispatcherServer(18080).start()

    @After
    fun tearDown() = server.stop()

    @Test
    fun launchEntersTheGame() {
        val controller = Robolectric.buildActivity(StartActivity::class.java).setup()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val deadline = System.currentTimeMillis() + 30_000
        while (app.peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        val intent = app.nextStartedActivity
        println("requests=${server.requests}")
        assertEquals(ShowAdPage::class.java.name, intent.component?.className)
        assertEquals(server.gameUrl, intent.getStringExtra("url"))
        assertTrue(controller.get().isFinishing)
    }
}
