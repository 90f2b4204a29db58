// Stand-in for the OneSignal push SDK, which can't be had here: it registers the app id it is
// given on this device and reaches no push service.
package com.onesignal

import android.content.Context

object OneSignal {
    var appId: String? = null
        private set

    @JvmStatic
    fun initWithContext(context: Context, appId: String) {
        this.appId = appId
    }
}
