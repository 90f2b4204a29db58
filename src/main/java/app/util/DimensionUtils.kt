/*
 * Converts dp values to pixels and exposes the status bar height.
 */
package app.util

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import app.device.DisplayInfo

object DimensionUtils {

    /**
     * Uses the system display metrics; input that ValueUtils cannot read becomes 0 and yields 0
     * px.
     */
    fun dpToPx(value: Any): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            ValueUtils.toFloat(value),
            Resources.getSystem().displayMetrics
        )
    }

    fun getStatusBarHeight(context: Context): Int {
        return DisplayInfo.getStatusBarHeight(context)
    }
}
