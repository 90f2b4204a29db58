/*
 * Holds small checks for UI and utility helpers. They cover LoadingLayout's error overlay,
 * StateRestorer with SavedStateViews, the worker result helpers, FullyDrawnReporter, and the
 * value, JSON, config and dimension functions. The Owner class joins a LifecycleRegistry and a
 * StateRestorer in one owner. Tests can then move its lifecycle and save or restore a Bundle
 * through it.
 */
package app.util

import android.app.content.widget.LoadingLayout
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.FullyDrawnReporter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import androidx.work.ListenableWorker
import androidx.work.impl.utils.futures.SettableFuture
import app.savedstate.SavedStateViews.setViewTreeOwner
import app.savedstate.StateRestorer
import game.GameSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.app
import worker.ConstraintWorkerResults

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    /**
     * Owns its lifecycle and its restorer; savedStateRegistry goes through restorer.registry(), so
     * registering, saving and restoring all use that one restorer.
     */
    private class Owner : SavedStateRegistryOwner {
        val registry = LifecycleRegistry(this)
        val restorer = StateRestorer.create(this)
        override fun getLifecycle(): Lifecycle = registry
        override val savedStateRegistry get() = restorer.registry()
    }

    @Test
    fun loadingLayoutShowsTheOverlayOnlyOnErrorAndRefreshes() {
        val layout = LoadingLayout(app)
        // The overlay is the layout's first child; the refresh control is the second child of the
        // overlay's inner LinearLayout.
        val overlay = layout.getChildAt(0) as FrameLayout
        var refreshed = 0
        layout.refreshListener = { refreshed++ }
        layout.showError()
        assertEquals(View.VISIBLE, overlay.visibility)
        ((overlay.getChildAt(0) as LinearLayout).getChildAt(1)).performClick()
        layout.showSuccess()
        assertEquals(View.GONE, overlay.visibility)
        layout.showIdle()
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(1, refreshed)
    }

    @Test
    fun stateRestorerRestoresASavedBundleAndRefusesOnceStarted() {
        val saved = Owner()
        // Restores with no bundle, so this owner starts empty before provider k is registered.
        saved.restorer.performRestore(null)
        saved.savedStateRegistry.registerSavedStateProvider("k") { Bundle().apply { putInt("v", 1) } }
        // performSave writes what provider k returns into out, which the second owner then
        // restores.
        val out = Bundle().also { saved.restorer.performSave(it) }

        val restored = Owner()
        restored.restorer.performRestore(out)
        assertEquals(1, restored.savedStateRegistry.consumeRestoredStateForKey("k")!!.getInt("v"))

        // Once the lifecycle reaches STARTED, another restore must throw with this exact message.
        restored.registry.currentState = Lifecycle.State.STARTED
        val refused = assertThrows(IllegalStateException::class.java) { restored.restorer.performRestore(out) }
        assertEquals("performRestore cannot be called when owner is STARTED", refused.message)
    }

    @Test
    fun savedStateViewsSetTheOwnerThatViewsFind() {
        val owner = Owner()
        val view = View(app)
        view.setViewTreeOwner(owner)
        assertSame(owner, view.findViewTreeSavedStateRegistryOwner())
    }

    @Test
    fun workerResultsAndFullyDrawnReporter() {
        val retry = SettableFuture.create<ListenableWorker.Result>()
        // The test expects true and a future that resolves to Result.retry(); setFailure is
        // expected to resolve its future to Result.failure().
        assertTrue(ConstraintWorkerResults.setRetry(retry))
        assertEquals(ListenableWorker.Result.retry(), retry.get())
        val failure = SettableFuture.create<ListenableWorker.Result>()
        ConstraintWorkerResults.setFailure(failure)
        assertEquals(ListenableWorker.Result.failure(), failure.get())

        // The executor runs each task at once and the callback does nothing, so fullyDrawn marks
        // the reporter as reported straight away.
        val reporter = FullyDrawnReporter({ it.run() }) {}
        assertFalse(reporter.isReported)
        reporter.fullyDrawn()
        assertTrue(reporter.isReported)
    }

    @Test
    fun valueJsonConfigAndDimensionHelpers() {
        // Only missing keys are added: x is already in the URL, so 9 is dropped; y=2 is appended;
        // z, with an empty value, is left out.
        assertEquals("http://a/b?x=1&y=2", ValueUtils.appendMissingParams("http://a/b?x=1", "x" to "9", "y" to "2", "z" to ""))
        // Text that is not a number falls back to the given default of 7.
        assertEquals(7, ValueUtils.toInt("x", 7))
        assertEquals(1.5f, ValueUtils.toFloat("1.5"))
        assertFalse(ValueUtils.isHttpUrl("ftp://a"))
        assertEquals("no", ValueUtils.runIf(false, ifBlock = { "yes" }, elseBlock = { "no" }))
        // null parses to an empty object; the map gives an object with 2 keys, the list value
        // included.
        assertEquals(0, JsonUtils.parseJsonObject(null).length())
        assertEquals(2, JsonUtils.toJsonObject(mapOf("a" to 1, "b" to listOf(2))).length())

        // One key sits nested under adjust and one at the top level; readConfig takes a path of
        // keys and returns an empty string when a key is missing.
        GameSdk.setThirdData("""{"adjust":{"app_id":"id-1"},"deviceIDPriority":"GFS_ID"}""")
        assertEquals("id-1", ConfigReader.readConfig("adjust", "app_id"))
        assertEquals("GFS_ID", ConfigReader.readConfig("deviceIDPriority"))
        assertEquals("", ConfigReader.readConfig("adjust", "missing"))

        // 10 dp times the display density, allowing 0.01 px of error.
        assertEquals(10 * app.resources.displayMetrics.density, DimensionUtils.dpToPx(10), 0.01f)
    }
}
