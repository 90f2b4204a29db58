/*
 * Applies screen settings to an activity: requested orientation from a text value, display-cutout
 * mode, navigation-bar visibility and full screen. It also opens a store listing with a browser
 * fallback. setScreenOptions runs setOrientation first, then the window attributes, then the
 * insets controller. Every method acts on the activity passed in, so each must be called once that
 * activity has a window.
 */
package app.device

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.view.WindowManager
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.util.BrowserUtils

object SystemUtils {
    /**
     * Null and any text other than exactly "landscape" or "portrait" give UNSPECIFIED, which
     * leaves the choice to the system.
     */
    fun setOrientation(activity: Activity, orientation: String?) {
        activity.requestedOrientation = when (orientation) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    fun setScreenOptions(activity: Activity, orientation: String?, safeCutout: Boolean, navBar: Boolean) {
        setOrientation(activity, orientation)
        val window = activity.window
        // layoutInDisplayCutoutMode exists only from API 28, so older devices skip this step;
        // safeCutout true keeps content out of the cutout, false lets it extend into the short
        // edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Assigning the attributes back makes the window apply them; changing the returned
            // object alone would not notify the window.
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = if (safeCutout) WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
                else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        if (navBar) controller.show(WindowInsetsCompat.Type.navigationBars())
        else controller.hide(WindowInsetsCompat.Type.navigationBars())
    }

    fun openStore(activity: Activity, pkg: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")))
        } catch (e: ActivityNotFoundException) {
            BrowserUtils.openInBrowser(activity, "https://play.google.com/store/apps/details?id=$pkg")
        }
    }

    fun setActivityFullScreen(activity: Activity) {
        val window = activity.window
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            // Swiping brings the hidden bars back for a short time before they hide again.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }
}
