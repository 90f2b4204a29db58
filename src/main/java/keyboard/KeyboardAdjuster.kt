/*
 * Watches the global layout of the window's decor view and resizes view to follow the soft
 * keyboard. The decision is made from the visible display frame on each layout pass. start and
 * release add and remove the listener, and started guards both so repeated calls are harmless.
 * release should be called before the activity goes away so the listener does not stay registered.
 */
package keyboard

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

/**
 * While the soft keyboard is up, sizes [view] to the visible frame of the window, so the focused
 * input stays above the keyboard.
 */
class KeyboardAdjuster(private val activity: Activity, private val view: View) {
    private var started = false

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val decorView = activity.window.decorView
        val visible = Rect()
        decorView.getWindowVisibleDisplayFrame(visible)
        // The keyboard counts as up when more than a quarter of the decor height is hidden at the
        // bottom; for example, a height of 2000 with visible.bottom 1200 hides 800 > 500, while a
        // short navigation bar stays under the threshold.
        val keyboardUp = decorView.height - visible.bottom > decorView.height / 4
        val height = if (keyboardUp) visible.height() else ViewGroup.LayoutParams.MATCH_PARENT
        // A view without layout params is left alone.
        val params = view.layoutParams ?: return@OnGlobalLayoutListener
        // Changing only on a real difference avoids a requestLayout on every pass, which would
        // trigger this listener again without end.
        if (params.height != height) {
            params.height = height
            view.requestLayout()
        }
    }

    fun start() {
        if (started) return
        activity.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        started = true
    }

    fun release() {
        if (!started) return
        activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        started = false
    }
}
