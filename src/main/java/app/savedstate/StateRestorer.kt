package app.savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner

/**
 * A `SavedStateRegistry` cannot be restored once the owner's lifecycle
 * has reached `STARTED`.
 * This class disentangles the restoration and the attaching of the registry.
 */
class StateRestorer private constructor(
		private val owner: SavedStateRegistryOwner
) {

	private var attached = false

	private val savedStateRegistry = SavedStateRegistry()

	companion object StateRestorerFactory {
		/**
		 * Creates a new restorer for the given owner.
		 */
		@JvmStatic
		fun create(owner: SavedStateRegistryOwner): StateRestorer {
			return StateRestorer(owner)
		}
	}

	/**
	 * Returns the registry of an owner.
	 */
	fun registry() = savedStateRegistry

	/**
	 * Restores the state.
	 *
	 * @param bundle Optional [Bundle] with the saved state.
	 */
	fun performRestore(bundle: Bundle?) {
		if (!attached) {
			performAttach()
		}
		val lifecycle = owner.lifecycle
		check(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
			"performRestore cannot be called when owner is ${lifecycle.currentState}"
		}
		savedStateRegistry.performRestore(bundle)
	}

	/**
	 * Saves the state.
	 *
	 * @param out the output [Bundle]
	 */
	fun performSave(out: Bundle) {
		savedStateRegistry.performSave(out)
	}

	/**
	 * Attaches the restorer to its owner.
	 */
	fun performAttach() {
		val ownerLifecycle = owner.lifecycle
		check(ownerLifecycle.currentState == Lifecycle.State.INITIALIZED) {
			"Restarter must be created only during owner's " +
					"initialization stage"
		}
		ownerLifecycle.addObserver(Recreator(owner))
		savedStateRegistry.performAttach(ownerLifecycle)
		attached = true
	}
}
