/*
 * Subclasses ShowAdPage unchanged and only logs its own tag after the parent's onCreate setup.
 */
package android.app.content.ad

import android.os.Bundle
import callaVio.Logger2

class ThirdWebPage : ShowAdPage() {
    private val TAG = "ThirdWebPage"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger2.info(TAG, "onCreate: ")
    }
}
