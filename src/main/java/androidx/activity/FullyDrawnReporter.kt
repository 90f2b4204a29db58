package androidx.activity

import java.util.ArrayList
import java.util.concurrent.Executor

/**
 * Reports through [reportFullyDrawn] that drawing is complete, then notifies the
 * registered callbacks once.
 */
class FullyDrawnReporter(
    private val executor: Executor,
    private val reportFullyDrawn: () -> Unit
) {
    private val lock = Any()
    /**
     * Reports at most once, and only while pendingCount is zero.
     */
    private val reportRunnable = Runnable {
        synchronized(lock) {
            callbackScheduled = false
            if (pendingCount == 0 && !reported) {
                reportFullyDrawn()
                // The lock is already held here; JVM monitors are reentrant, so fullyDrawn can
                // take it again.
                fullyDrawn()
            }
        }
    }

    private var reported = false
    private var pendingCount = 0
    private var callbackScheduled = false

    private val callbacks = ArrayList<() -> Unit>()

    /**
     * Whether it has been reported that drawing is complete.
     */
    val isReported: Boolean
        get() = synchronized(lock) { reported }

    fun fullyDrawn() {
        synchronized(lock) {
            reported = true
            for (callback in callbacks) callback()
            // Cleared after running, so each callback runs at most once.
            callbacks.clear()
        }
    }
}
