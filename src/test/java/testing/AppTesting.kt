package testing

import android.Manifest
import android.app.Application
import game.GameLauncher
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

val app: Application get() = RuntimeEnvironment.getApplication()

fun grantNetwork() = shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)

/** Runs the main looper, as a device would, until [until] holds or [millis] have passed. */
fun settle(millis: Long = 300, until: () -> Boolean = { false }) {
    val deadline = System.currentTimeMillis() + millis
    do {
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    } while (!until() && System.currentTimeMillis() < deadline)
    ShadowLooper.idleMainLooper()
}

/** Sets the SDK up with the manifest's brand and channel and the shipped config, as the start does. */
fun setUpGameSdk(debug: Boolean) {
    GameLauncher.setup(app, debug)
    GameLauncher.configure("cocos", "official", true)
    GameLauncher.parseConfig(app.assets.open("config.json").bufferedReader().readText())
}
