/*
 * Checks storage permission handling. The first test covers requestStoragePermission. The second
 * covers PermissionFragment, which asks only for the permissions that are still missing and
 * reports the results under the request code it was given. The FragmentActivity is built lazily,
 * so a test that never uses it never creates one. JUnit makes a new test instance for each test,
 * so no activity is shared between tests.
 */
package app.permission

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.content.utils.permission.PermissionFragment
import android.content.pm.PackageManager
import androidx.fragment.app.FragmentActivity
import app.permission.check.requestStoragePermission
import game.GameSdk
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.app

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    private val activity by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup().get() }

    @Test
    fun storageIsGrantedAtOnceFromAndroidQ() {
        // The test expects true with no system prompt recorded, which its name ties to Android Q
        // and later.
        assertTrue(runBlocking { requestStoragePermission(activity) })
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun fragmentAsksOnlyForWhatIsMissingAndReportsGrantedOnesAsTrue() {
        GameSdk.context = app
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        var result: Map<String, Boolean>? = null
        val fragment = PermissionFragment()
        // Request code 7 links the later result to this request; the callback stores the final map
        // in result.
        fragment.init(7, arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)) { result = it }
        activity.supportFragmentManager.beginTransaction().add(fragment, "permission").commitNow()
        // READ was granted beforehand, so only WRITE is requested.
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions)

        // Code 8 does not match 7, so this result is ignored and result stays null.
        fragment.onRequestPermissionsResult(8, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertNull(result)
        fragment.onRequestPermissionsResult(7, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        // The map joins the denied WRITE with READ, reported as true because it was already
        // granted.
        assertEquals(mapOf(WRITE_EXTERNAL_STORAGE to false, READ_EXTERNAL_STORAGE to true), result)
    }
}
