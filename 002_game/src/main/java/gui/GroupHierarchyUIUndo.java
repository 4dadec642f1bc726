/*
 * Restores the group hierarchy to a saved snapshot, editing a clone so that undoRoot stays
 * unchanged and can be applied again.
 */
package gui;

import mechanics.editor.ObjectGroup;

class GroupHierarchyUIUndo implements Runnable {
    final GroupHierarchyUI.State state;
    private final ObjectGroup undoRoot;

    GroupHierarchyUIUndo(GroupHierarchyUI.State state, ObjectGroup undoRoot) {
        this.state = state;
        this.undoRoot = undoRoot;
    }

    @Override
    public void run() {
        // The snapshot is cached and the clone becomes the live root.
        state.cachedRoot = undoRoot;
        state.root = undoRoot.clone(true);
        state.model.setRoot(GroupHierarchyUI.toNode(state, state.root));
        state.numObjects = null;
        GroupHierarchyUI.expand(state.tree);
    }
}
