/*
 * Opens a URL with a browsable VIEW intent from any context.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import callaVio.Logger2

object BrowserUtils {
    fun openInBrowser(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        // Starting an activity from a context that is not an activity needs NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Logger2.errorThrowable("BrowserUtils", "openInBrowser: $url", e)
        }
    }
}
