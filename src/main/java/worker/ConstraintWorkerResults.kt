/*
 * Each helper sets a fixed result on the given future and passes back set's Boolean, which is
 * false if the future was already completed or cancelled.
 */
package worker

import androidx.work.ListenableWorker
import androidx.work.Logger
import androidx.work.impl.utils.futures.SettableFuture

/**
 * Completes a constraint-tracking worker's future with a retry or failure result.
 */
object ConstraintWorkerResults {
	/**
	 * Tag built with WorkManager's standard log prefix.
	 */
	@JvmStatic
	val TAG = Logger.tagWithPrefix("ConstraintTrkngWrkr")

	@JvmStatic
	fun setRetry(future: SettableFuture<ListenableWorker.Result>): Boolean {
		return future.set(ListenableWorker.Result.retry())
	}

	@JvmStatic
	fun setFailure(future: SettableFuture<ListenableWorker.Result>): Boolean {
		return future.set(ListenableWorker.Result.failure())
	}
}
