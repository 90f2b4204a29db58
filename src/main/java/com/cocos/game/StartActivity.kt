/*
 * Launch screen: prepares the window, shows the start layout through view binding, then hands
 * control to StartupHelper.
 */
package com.cocos.game

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cocos.game.databinding.ActivityStartBinding

class StartActivity : AppCompatActivity() {
    private val TAG = StringDecoder.decode("", "")

    override fun onCreate(savedInstanceState: Bundle?) {

        setupWindow(this)
        super.onCreate(savedInstanceState)

        val binding = ActivityStartBinding.inflate(layoutInflater);
        setContentView(binding.root)
        // Runs only after setContentView, so the layout is already attached.
        StartupHelper.start(this)
    }


}
