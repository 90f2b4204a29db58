/*
 * Exercises AdjustHelper by reading the Adjust SDK's log lines that Robolectric's ShadowLog
 * collects. Before each test, setup grants network access and builds the SDK with
 * setUpGameSdk(true). Setting the brand config then starts Adjust in sandbox with global
 * parameters for device id, brand, channel and country. adjustLog waits for a matching log line,
 * so the asserts can check session and event packages and their order.
 */
package app.adjust

import app.device.DeviceUtils
import app.util.AppGlobals
import game.GameSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import testing.app
import testing.setUpGameSdk
import testing.grantNetwork
import testing.settle

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    @Before
    fun setUp() {
        grantNetwork()
        setUpGameSdk(true)
    }

    /**
     * Polls for up to 10 000 ms for the first Adjust-tagged message that contains every given
     * part; if it is still missing, the !! throws and the test fails.
     */
    private fun adjustLog(vararg parts: String): String {
        val find = { ShadowLog.getLogsForTag("Adjust").firstOrNull { log -> parts.all { log.msg.contains(it) } }?.msg }
        settle(10_000) { find() != null }
        return find()!!
    }

    @Test
    fun adjustStartsOnceInSandboxWithGlobalParametersAndSendsEvents() {
        GameSdk.setBrandConfig("", "BR")
        val session = adjustLog("Path:      /session")
        assertTrue(session.contains("environment      sandbox"))
        for (parameter in listOf("\"aid\":\"${DeviceUtils.deviceId}\"", "\"app_brd\":\"cocos\"", "\"app_chn\":\"official\"", "\"app_country\":\"BR\"")) {
            assertTrue(parameter, session.contains(parameter))
        }
        // A second init with a token is refused, which the helper logs with this exact message.
        AdjustHelper.initSdk(app, "abcdefghijkl")
        assertTrue(ShadowLog.getLogsForTag("AdjustHelper").any { it.msg == "initConfig: No repeated initialization" })

        // The undefined and empty tokens send nothing: the package list below holds only session,
        // start1 and tok, numbered 1 to 3.
        AdjustHelper.trackAdjustEvent("undefined")
        AdjustHelper.trackAdjustEvent("")
        AdjustHelper.trackAdjustEvent("tok", "{\"a\":1,\"b\":{\"c\":2}}")
        val event = adjustLog("event_token      tok\n")
        // Nested callback values go out as strings: the number 1 becomes "1" and the object b
        // becomes its escaped JSON text.
        assertTrue(event, event.contains("\"a\":\"1\"") && event.contains("\"b\":\"{\\\"c\\\":2}\""))
        assertEquals(listOf("Added package 1 (session)", "Added package 2 (event'start1')", "Added package 3 (event'tok')"),
            ShadowLog.getLogsForTag("Adjust").map { it.msg }.filter { it.startsWith("Added package") })
    }

    @Test
    fun googleAdIdIsCached() {
        AppGlobals.prefStore.putString("sp_shell_google_id", "gaid-1")
        var answer = ""
        // The callback runs before fetchGoogleAdId returns, since answer is checked on the next
        // line.
        AdjustHelper.fetchGoogleAdId { answer = it }
        assertEquals("gaid-1", answer)
        assertEquals("gaid-1", AdjustHelper.getGoogleAdId())
    }
}
