/*
 * Inflates activity_start with no parent and keeps its root; the private constructor leaves
 * inflate as the only way to create one.
 */
package com.cocos.game.databinding

import android.view.LayoutInflater
import android.view.View
import com.cocos.game.R

class ActivityStartBinding private constructor(val root: View) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityStartBinding =
            ActivityStartBinding(inflater.inflate(R.layout.activity_start, null, false))
    }
}
