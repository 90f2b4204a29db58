/*
 * Looks up the platform status_bar_height dimension by name and returns its pixel size, or 0 when
 * no such resource id exists.
 */
package app.device

import android.annotation.SuppressLint
import android.content.Context

object DisplayInfo {
    @SuppressLint("DiscouragedApi", "InternalInsetResource")
    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
