/*
 * Bridges the fragment's result callback to the coroutine: invoking it resumes the suspended
 * requestStoragePermission call with the result map, then detaches the fragment.
 */
package app.permission.check

import android.app.content.utils.permission.PermissionFragment
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class PermissionResultCallback (
    private val activity: FragmentActivity,
    private val fragment: PermissionFragment,
    private val continuation: CancellableContinuation<Map<String, Boolean>>
) : (Map<String, @JvmSuppressWildcards Boolean>) -> Unit {
    override fun invoke(result: Map<String, Boolean>) {
        continuation.resume(result)
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state.
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
    }
}
