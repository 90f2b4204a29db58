/*
 * Builds one round button, places it on the activity's content view and lets the user drag it up
 * and down or tap it. The touch listener decides between drag and tap and keeps the drag offset in
 * translationY. refresh derives the resting position from posY and the display height. onTap then
 * reads needConfirm and the stored listener. show must run after the activity has its content
 * view, and changes to posY take effect only on the next show or refresh.
 */
package android.app.content.ad

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.util.DimensionUtils

/**
 * The hover menu over the game page: a round button at [posY] (a fraction of the page's height)
 * that can be dragged up and down; a tap calls the menu listener, after a confirm dialog when
 * [needConfirm].
 */
class WebMenu(private val activity: Activity) {
    /**
     * Read on every tap, so changing it affects the next tap without rebuilding the button.
     */
    var needConfirm = false
    /**
     * Fraction of heightPixels where the button's centre rests; for example, a height of 2000 px
     * with 0.35 and a size of 144 px gives a topMargin of 700 - 72 = 628.
     */
    var posY = 0.35f
    private var menuListener: (() -> Unit)? = null
    /**
     * The 48 dp side in pixels, used as the button's width and height and, divided by 8 with
     * integer division, as the drag threshold.
     */
    private val size = DimensionUtils.dpToPx(48).toInt()

    @SuppressLint("ClickableViewAccessibility")
    val button = TextView(activity).apply {
        text = "Exit"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), circle("#FF0D47A1"))
            addState(intArrayOf(), circle("#CC1E88E5"))
        }
        // Kept outside the listener so they persist between the events of one gesture; they are
        // reset on each ACTION_DOWN.
        var downY = 0f
        var moved = false
        setOnTouchListener { view, event ->
            when (event.actionMasked) {
                // Subtracting the current translation lets a second drag continue from where the
                // button was left instead of jumping back.
                MotionEvent.ACTION_DOWN -> { downY = event.rawY - view.translationY; moved = false }
                MotionEvent.ACTION_MOVE -> {
                    val translation = event.rawY - downY
                    // With size 144 the threshold is 18 px; once moved is set it stays set until
                    // the next ACTION_DOWN, so small shakes later in the drag still move the
                    // button.
                    if (Math.abs(translation - view.translationY) > size / 8) moved = true
                    if (moved) view.translationY = translation
                }
                // A gesture that moved never clicks, so dragging the button cannot trigger the
                // menu.
                MotionEvent.ACTION_UP -> if (!moved) view.performClick()
            }
            // Consuming every event stops the TextView's own click handling, so performClick above
            // is the only route to onTap.
            true
        }
        setOnClickListener { onTap() }
    }

    /**
     * Color.parseColor throws IllegalArgumentException for text it cannot parse.
     */
    private fun circle(color: String) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.parseColor(color))
    }

    fun setMenuListener(listener: () -> Unit) {
        menuListener = listener
    }

    private fun onTap() {
        // Without confirmation the listener runs straight away; a null listener makes the tap do
        // nothing.
        if (!needConfirm) {
            menuListener?.invoke()
            return
        }
        // The dialog is built on the activity, so the activity must still be alive when the button
        // is tapped.
        AlertDialog.Builder(activity).setMessage("Exit the game?")
            .setPositiveButton("Confirm") { _, _ -> menuListener?.invoke() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    fun show() {
        // addView throws IllegalStateException for a view that already has a parent, so repeated
        // show calls only refresh.
        if (button.parent == null) {
            activity.findViewById<ViewGroup>(android.R.id.content).addView(button)
        }
        refresh()
    }

    fun refresh() {
        val height = activity.resources.displayMetrics.heightPixels
        // Fresh params on each call place the button at the top-left corner of the content frame,
        // and the margin then shifts it down.
        button.layoutParams = FrameLayout.LayoutParams(size, size, Gravity.START or Gravity.TOP).apply {
            topMargin = (height * posY).toInt() - size / 2
        }
        // Clearing the translation drops any earlier drag, so the button returns to the posY
        // position.
        button.translationY = 0f
    }
}
