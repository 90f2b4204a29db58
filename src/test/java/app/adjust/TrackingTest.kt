package app.adjust

import android.app.Application
import org.robolectric.RuntimeEnvironment
import game.GameSdk
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    @Test
    fun explore() {
        val app = RuntimeEnvironment.getApplication()
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE)
        GameSdk.init(app, true, "h5")
        AdjustHelper.initSdk(app, "abcdefghijkl")
        AdjustHelper.trackAdjustEvent("tok123", "{\"a\":1,\"b\":{\"c\":2}}")
        AdjustHelper.trackEventStart("tok1")
        AdjustHelper.trackEventStart("tok1")
        repeat(50) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        ShadowLog.getLogs().filter { it.tag?.contains("Adjust") == true }.forEach { println("LOG ${it.tag} ${it.msg}") }
    }
}
