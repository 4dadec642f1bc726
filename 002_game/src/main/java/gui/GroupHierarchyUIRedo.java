package gui;

import mechanics.editor.ObjectGroup;

/**
 * Restores the hierarchy to a redo snapshot when run. The same object can run more than once
 * because the snapshot itself is never edited.
 */
class GroupHierarchyUIRedo implements Runnable {
    final GroupHierarchyUI.State state;
    private final ObjectGroup redoRoot;

    GroupHierarchyUIRedo(GroupHierarchyUI.State state, ObjectGroup redoRoot) {
        this.state = state;
        this.redoRoot = redoRoot;
    }

    @Override
    public void run() {
        // Same as GroupHierarchyUIUndo: the redo snapshot stays untouched and only the clone is
        // edited.
        state.cachedRoot = redoRoot;
        state.root = redoRoot.clone(true);
        state.model.setRoot(GroupHierarchyUI.toNode(state, state.root));
        // Clears the object count so it is recomputed for the redone tree.
        state.numObjects = null;
        GroupHierarchyUI.expand(state.tree);
    }
}
