// Stand-in for Facebook sign-in, which can't be had here: nobody is ever signed in, so a login
// answers with no user.
package com.facebook.login

import android.app.Activity

class LoginManager private constructor() {
    var userId: String? = null
        private set

    fun logIn(activity: Activity, permissions: Collection<String>, callback: (String?) -> Unit) {
        callback(userId)
    }

    fun logOut() {
        userId = null
    }

    companion object {
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = instance
    }
}
