package mechanics.editor;

import game.WorldEditor;

import java.util.Set;

import util.Calc;
import util.IOrderHashSet;

/**
 * Represents compact information regarding the state of the entity view for allowing undo/redo.
 * 
 */
public class StateInfo {
	private final Set<Integer> selectedIndices;
	private final String activeObjectGroup;

	public StateInfo(Set<Integer> selectedIndices, String activeObjectGroup) {
		// The selection is copied into a new set, so later changes to the caller's set do not
		// alter the stored state.
		this.selectedIndices = new IOrderHashSet<Integer>(selectedIndices);
		this.activeObjectGroup = activeObjectGroup;
	}

	public void apply(WorldEditor w) {
		// This restores the selection first, then the active group name.
		w.setSelectedIndices(selectedIndices, false, false);
		w.getMapSettings().activeObjectGroup.set(activeObjectGroup);
	}

	@Override
	public String toString() {
		return activeObjectGroup + "/" + selectedIndices.toString();
	}

	/**
	 * hashCode is not overridden, so equal StateInfo objects can hash differently.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof StateInfo)
			return matches(((StateInfo) o).selectedIndices, ((StateInfo) o).activeObjectGroup);
		return false;
	}

	/**
	 * Determines whether the given state matches this state.
	 * 
	 * @param indices
	 *            The user's current selected entity indices
	 * @param objectGroup
	 *            The user's current active ObjectGroup name
	 * @return Whether they match
	 */
	public boolean matches(Set<Integer> indices, String objectGroup) {
		// A match requires both the selection and the group name to match. Either may be compared
		// as null through Calc.equals.
		if (matchesSelection(indices)) {
			if (matchesObjectGroup(objectGroup))
				return true;
		}
		return false;
	}

	public boolean matchesSelection(Set<Integer> indices) {
		return Calc.equals(selectedIndices, indices);
	}

	public boolean matchesObjectGroup(String objectGroup) {
		return Calc.equals(activeObjectGroup, objectGroup);
	}
}
