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
		private val _owner: SavedStateRegistryOwner
) {

	private var attached = false

	private val _data = SavedStateRegistry()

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
	fun registry() = _data

	/**
	 * Restores the state.
	 *
	 * @param bundle Optional [Bundle] with the saved state.
	 */
	fun performRestore(bundle: Bundle?) {
		if (!attached) {
			performAttach()
		}
		val lifecycle = _owner.lifecycle
		check(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
			"performRestore cannot be called when owner is ${lifecycle.currentState}"
		}
		_data.performRestore(bundle)
	}

	/**
	 * Saves the state.
	 *
	 * @param out the output [Bundle]
	 */
	fun performSave(out: Bundle) {
		_data.performSave(out)
	}

	/**
	 * Attaches the restorer to its owner.
	 */
	fun performAttach() {
		val owner_lifecycle = _owner.lifecycle
		check(owner_lifecycle.currentState == Lifecycle.State.INITIALIZED) {
			"Restarter must be created only during owner's " +
					"initialization stage"
		}
		owner_lifecycle.addObserver(Recreator(_owner))
		_data.performAttach(owner_lifecycle)
		attached = true
	}
}
