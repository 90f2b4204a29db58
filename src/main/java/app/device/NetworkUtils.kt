/*
 * Uses the GameSdk context; when there is no active network the safe call yields null, which
 * counts as not connected.
 */
package app.device

import android.content.Context
import android.net.ConnectivityManager
import game.GameSdk

object NetworkUtils {
    fun isNetworkConnected(): Boolean {
        val manager = GameSdk.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
