/*
 * Asks for storage read and write permission and suspends the caller until the answer is known;
 * API 29 and above counts as granted without asking. When a permission is missing, a
 * PermissionFragment is added with a PermissionResultCallback, which resumes the coroutine with a
 * map of permission to granted flag. That map is then reduced to one Boolean.
 */
package app.permission.check

import android.Manifest
import android.app.content.utils.permission.PermissionFragment
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import game.GameSdk
import kotlin.coroutines.resume
import kotlin.random.Random
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 请求存储权限
 * @param activity FragmentActivity 上下文
 */
suspend fun requestStoragePermission(activity: FragmentActivity) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) true else suspendCancellableCoroutine {
    val permissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
    )
    val requestCode = Random.nextInt(1, 0x1024)
    // If both are already granted, the coroutine resumes at once with every entry true, and no
    // fragment is added.
    if (activity.hasAllPermissions(*permissions)) {
        it.resume(permissions.associateWith { true })
    } else {
        val permissionFragment = PermissionFragment()
        permissionFragment.init(requestCode, permissions, PermissionResultCallback(activity, permissionFragment, it))
        activity.supportFragmentManager.beginTransaction().add(permissionFragment, PermissionFragment::class.java.simpleName).commitAllowingStateLoss()
    }
}.run {
    // An empty map yields true; otherwise one denial fails the request, so {READ: true, WRITE:
    // false} gives false.
    if (isEmpty()) true else values.all { it }
}

// An empty permission list counts as not granted.
fun Context.hasAllPermissions(vararg permissions: String): Boolean {
    var granted = false
    for (permission in permissions) {
        granted = this.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        if (!granted) break
    }
    return granted
}

/**
 * Checks against GameSdk.context rather than a context passed in by the caller.
 */
fun hasPermission(permission: String) = ContextCompat.checkSelfPermission(GameSdk.context, permission) == PackageManager.PERMISSION_GRANTED
