/*
 * LoadingLayout builds a full-size white error overlay in code, with a bold message and an
 * underlined refresh link, and shows it only while the state is STATE_ERROR. The showIdle,
 * showSuccess and showError methods all route through setState, which ignores repeated states and
 * switches the outer frame and the inner layout together. Both constructors build the views first,
 * so the setters work right after construction.
 */
package android.app.content.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

/**
 * Description:加载布局
 */
class LoadingLayout : FrameLayout {

    private lateinit var rootView: FrameLayout
    private lateinit var errorLayout: LinearLayout
    private lateinit var tvError: TextView
    private lateinit var tvRefresh: TextView
    var refreshListener: (() -> Unit)? = null
    /**
     * Starts at -1, which matches no constant, so the first setState call always applies. For
     * example, a first showIdle() compares -1 with 0 and hides the overlay.
     */
    var currentState = -1
    private var attributes: AttributeSet? = null

    constructor(context: Context) : super(context) {
        initLoadingLayoutView()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initLoadingLayoutView()
        this.attributes = attributeSet
    }

    companion object {
        const val STATE_START = 0
        /**
         * The values run 0, 1 and 2. Only STATE_ERROR (2) changes what is shown.
         */
        const val STATE_SUCCEED = STATE_START + 1
        const val STATE_ERROR = STATE_SUCCEED + 1
    }

    fun showIdle() {
        this.setState(STATE_START)
    }
    fun showSuccess(){
        this.setState(STATE_SUCCEED)
    }
    fun showError(){
        this.setState(STATE_ERROR)
    }
    @SuppressLint("ResourceType")
    fun initLoadingLayoutView() {
        rootView = FrameLayout(context)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        rootView.layoutParams = params
        errorLayout = LinearLayout(context)
        errorLayout.setOrientation(LinearLayout.VERTICAL)
        errorLayout.gravity = Gravity.CENTER
        errorLayout.setBackgroundColor(Color.WHITE)
        // The inner layout starts hidden while rootView is still visible, so nothing shows until
        // showError is called.
        errorLayout.visibility = View.GONE
        val errorParams =
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        errorLayout.layoutParams = errorParams
        tvError = TextView(context)
        tvError.setText("\u2660Error connecting to server, please try again later....\u2663")
        tvError.setTextSize(18f)
        tvError.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        tvError.setTextColor(Color.BLACK)
        val textParams =
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        tvError.layoutParams = textParams
        errorLayout.addView(tvError)
        tvRefresh = TextView(context)
        tvRefresh.text = "refresh"
        tvRefresh.textSize = 20f
        tvRefresh.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        // The listener is read on each tap, so it can be set or replaced after construction. If it
        // is null, a tap does nothing.
        tvRefresh.setOnClickListener({ refreshListener?.invoke() })
        tvRefresh.setTextColor(Color.BLACK)
        val refreshParams =
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // This margin is in raw pixels, not dp.
        refreshParams.topMargin = 20
        tvRefresh.layoutParams = refreshParams
        errorLayout.addView(tvRefresh)
        rootView.addView(errorLayout)
        addView(rootView)
    }

    fun setErrorText(resId: Int) {
        // resId must name a string resource, or getString throws.
        tvError.text = context.getString(resId)
    }
    fun setErrorText(text: String) {
        tvError.text = text
    }
    // Only the error state shows the overlay; every other state hides it.
    fun setState(state: Int) {
        // A repeated state, such as a second showError(), returns here without touching
        // visibility.
        if (currentState == state) return
        // The frame and the error layout are always toggled together.
        rootView.visibility = if (state == STATE_ERROR) View.VISIBLE else View.GONE
        errorLayout.visibility = if (state == STATE_ERROR) View.VISIBLE else View.GONE
        currentState = state
    }

}
