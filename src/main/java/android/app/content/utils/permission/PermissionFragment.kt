/*
 * Asks the system for runtime permissions and reports each permission's result to a callback. init
 * must run before the fragment is attached. It stores the request code, the full list and the
 * callback, and keeps only the permissions that hasPermission reports as missing. On first attach
 * the fragment requests those. onRequestPermissionsResult then builds a map that covers the full
 * list, marking the skipped permissions as true.
 */
package android.app.content.utils.permission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.fragment.app.Fragment
import app.permission.check.hasPermission

class PermissionFragment : Fragment() {

    private val TAG = "PermissionFragment"

    /**
     * Default code used when init is called without one; results with any other code are ignored.
     */
    private var requestCode = 4132

    private var permissions: Array<String>? = null

    private var needPermissions: Array<String>? = null

    private var callback: ((Map<String, Boolean>) -> Unit)? = null

    /**
     * Both onAttach overloads may run for one attach, so only the first sends the request. The
     * flag is never reset, so a later re-attach requests nothing.
     */
    private var activityStarted = false

    override fun onDetach() {
        super.onDetach()
        // With the callback cleared, a result arriving after detach invokes nothing.
        this.permissions = null
        this.callback = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (!activityStarted) {
            activityStarted = true
        } else {
            return
        }
        if (needPermissions != null) {
            requestPermissions(needPermissions!!, requestCode)
        }
    }


    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        if (!activityStarted) {
            activityStarted = true
        } else {
            return
        }
        if (needPermissions != null) {
            requestPermissions(needPermissions!!, requestCode)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == this.requestCode) {
            val permissionMap = mutableMapOf<String, Boolean>()

            // The grantResults entry at the same index gives each permission's result.
            permissions.forEachIndexed { index, per ->
                permissionMap[per] = grantResults[index] == PackageManager.PERMISSION_GRANTED
            }
            // Permissions that were not requested were already granted
            this@PermissionFragment.permissions?.forEach {
                if (!permissionMap.keys.contains(it)) {
                    permissionMap[it] = true
                }
            }
            callback?.invoke(permissionMap)
        }
    }

    fun init(permissions: Array<String>, callback: (Map<String, Boolean>) -> Unit) {
        init(requestCode, permissions, callback)
    }

    fun init(requestCode: Int, permissions: Array<String>, callback: (Map<String, Boolean>) -> Unit) {
        this.requestCode = requestCode
        this.permissions = permissions
        this.callback = callback
        // Only request the permissions that are not granted yet
        this.needPermissions = permissions.filter {
            !hasPermission(it)
        }.toTypedArray()
    }
}
