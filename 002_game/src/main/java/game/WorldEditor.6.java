package game;
import game.environment.World;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import gui.EditorUI;
import gui.objectParamEditors.ModelExchangeableEditor;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import mechanics.MapData;
import mechanics.editor.EditorListener;
import mechanics.editor.MapLocalEditorSettings;
import mechanics.editor.ModelExchangeable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.WorldEditorSettings;
import util.Calc;
import util.IOrderHashSet;
import util.Pair;
import util.Triplet;

/**
 * The world editor entity. It keeps the list of placeable world objects, the current
 * selection, pending instantiations and queued tasks, and the associated UI.
 */
public class WorldEditor extends Entity {

	public static enum Axes {

		VIEW, X, Y, Z, LOCAL_X, LOCAL_Y, LOCAL_Z, YZ, XZ, XY, LOCAL_YZ, LOCAL_XZ, LOCAL_XY;

		static Axes[] values = values();

		Axes() {
		}

		static Axes get(int i) {
			return values[i];
		}

		int i() {
			return this.ordinal();
		}

	}

	public static enum Pivot {

		INDIVIDUAL_ORIGINS, MEAN, FIRST_SELECTED, LAST_SELECTED

	}

	public static enum Trans {

		NONE, INITIAL_PLACEMENT, TRANSLATION, ROTATION, SCALE, BOXSELECT, LINK, METADATA

	}

	public static WorldEditor me;

	public final EditorUI editorUI;

	WorldEditorSettings settings;

	MapLocalEditorSettings mapSettings;

	private static final EditorListener[] NO_LISTENERS = new EditorListener[0];

	private final Queue<Runnable> eventQueue = new LinkedList<>();

	private final IOrderHashSet<EditorListener> listeners = new IOrderHashSet<>();

	protected Pair<Constructor<?>, Object[]> nextInstantiation = null;

	protected Operation.ConstructorInvoker constructorOp = null;

	protected Operation.VisualOperation inverseVisualOp = null;

	protected ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> worldObjects = new ArrayList<>();

	protected IOrderHashSet<Integer> selectedIndices = new IOrderHashSet<>();

	protected Axes currentAxesMode = Axes.VIEW;

	protected boolean useDepthBuffer = false;

	protected Trans currentTransformation = Trans.NONE;

	public <T> boolean noDuplicates(List<T> list) {
		for (int i = 0; i < list.size() - 1; i++) {
			T boy = list.get(i);
			for (int j = i + 1; j < list.size(); j++) {
				T girl = list.get(j);
				if (boy.equals(girl)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Invoked by the constructor operation after object creation
	 *
	 * @param o                   The Object that was allocated
	 * @param setSelection        Defines whether this object should be selected
	 *                            after creation and replace the selection
	 * @param constructorInvoker  If not null, the object enters initial placement
	 * @param createAtIndex       The index to insert the object at, or -1 to append
	 * @param objectGroup         The object group to put the object in, or null
	 * @return the index in the object list of the recently created object
	 */
	public int objectCreated(Triplet<Placeable, Constructor<?>, Object[]> o, boolean setSelection,
			Operation.ConstructorInvoker constructorInvoker, int createAtIndex, String objectGroup) {
		assert (!o.a.isDestroyed());
		// -1 means append; inserting anywhere but the end first moves every selected index and
		// group membership at or after createAtIndex up by one, so they keep pointing at the same
		// objects.
		if (createAtIndex == -1) {
			createAtIndex = worldObjects.size();
		} else if (createAtIndex != worldObjects.size()) {
			shiftIndices(createAtIndex, -1, 1);
		}
		if (setSelection) {
			clearSelected();
		}
		// Runs after the selection is cleared, so a transformation still in progress ends on the
		// old selection before the new object enters the list.
		this.endCurrentTransformation(true);
		worldObjects.add(createAtIndex, o);
		if (objectGroup != null) {
			mapSettings.objectGroupRoot.getObjectMemberships().put(createAtIndex, objectGroup);
		}
		if (setSelection) {
			// Looked up by identity in the list rather than taken from createAtIndex, so the
			// assert checks the object actually landed in the list.
			int ind = indexOf(o);
			assert (ind != -1);
			notifySelect(o.a, true);
			selectedIndices.add(ind);
		}
		// A non-null invoker puts the new object into initial placement: parameters are locked,
		// view axes are used and depth buffering is turned on until the placement ends.
		if (constructorInvoker != null) {
			this.constructorOp = constructorInvoker;
			this.editorUI.setParamsLocked(true);
			this.currentTransformation = Trans.INITIAL_PLACEMENT;
			this.currentAxesMode = Axes.VIEW;
			this.useDepthBuffer = true;
		}
		this.editorUI.worldObjectsChanged();
		return createAtIndex;
	}

	/**
	 * Adds offset to every selected index in the range from (inclusive) to to (exclusive); a
	 * negative to means no upper bound. Example: from 3, to -1, offset 1 turns selection {1, 3, 5}
	 * into {1, 4, 6}. Group memberships are moved the same way.
	 */
	private void shiftIndices(int from, int to, int offset) {
		IOrderHashSet<Integer> old = new IOrderHashSet<Integer>(selectedIndices);
		selectedIndices.clear();
		for (Integer j : old) {
			if (j >= from && (to < 0 || j < to)) {
				selectedIndices.add(j + offset);
			} else {
				selectedIndices.add(j);
			}
		}
		mapSettings.objectGroupRoot.transposeObjectIDs(from, to, offset);
	}

	public boolean addEditorListener(EditorListener l) {
		synchronized (listeners) {
			return listeners.add(l);
		}
	}

	public boolean removeEditorListener(EditorListener l) {
		synchronized (listeners) {
			return listeners.remove(l);
		}
	}

	public EditorListener[] getEditorListeners() {
		synchronized (listeners) {
			// A shared empty array avoids allocating on every call when there are no listeners;
			// callers receive a snapshot, so they can iterate it without holding the lock.
			if (listeners.isEmpty())
				return NO_LISTENERS;
			return listeners.toArray(new EditorListener[listeners.size()]);
		}
	}

	/**
	 * Enqueues an object instantiation, replacing any pending one.
	 *
	 * @param constructor
	 * @param params
	 */
	public synchronized void enqueueInstantiation(Constructor<?> constructor, Object[] params) {
		// Only the latest request is kept; an earlier instantiation not yet dequeued is dropped.
		nextInstantiation = new Pair<Constructor<?>, Object[]>(constructor, params);
	}

	/**
	 * Enqueues an OBJ Reload of all model slots using the given model.
	 *
	 * @param objName
	 */
	public synchronized void enqueueObjRefresh(String objName) {
		enqueueRunnable(new Runnable() {
			@Override
			public void run() {
				// The editing state is checked when the task runs, not when it is queued, so a
				// refresh queued before editing was turned off is discarded.
				if (isEditingEnabled()) {
					int count = 0;
					for (Triplet<Placeable, Constructor<?>, Object[]> t : worldObjects) {
						Placeable obj = t.a;
						if (obj instanceof ModelExchangeable) {
							ModelExchangeable mobj = (ModelExchangeable) obj;
							for (int i = 0; i < mobj.getNumModelSlots(); i++) {
								if (objName.equals(mobj.getModelName(i))) {
									ModelExchangeableEditor.forceModelReload(mobj, i);
									count++;
								}
							}
						}
					}
					System.out.println("Obj Refresh of " + objName + " affected " + count + " cases.");
				} else {
					System.err.println("Warning: Obj Refresh of " + objName + " was discarded due to a state change.");
				}
			}
		});
	}

	/**
	 * Takes and clears the pending instantiation under the same lock as enqueueInstantiation, so
	 * each request is handed out at most once.
	 */
	private synchronized Pair<Constructor<?>, Object[]> dequeueInstantiation() {
		Pair<Constructor<?>, Object[]> val = nextInstantiation;
		nextInstantiation = null;
		return val;
	}

	public ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> getSelectableObjects() {
		return worldObjects;
	}

	public void setSelectedIndices(Set<Integer> newIndices, boolean endTransformation, boolean writeUndo) {
		// The prior state is stored before anything changes, so the no-op operation recorded below
		// marks an undo point for the selection change.
		if (writeUndo) {
			storeState();
		}
		if (endTransformation) {
			this.endCurrentTransformation(true);
		}
		clearSelected();
		for (Integer selIndex : newIndices) {
			// Each index must be a valid position in worldObjects; otherwise get throws before the
			// selection is updated.
			Triplet<Placeable, Constructor<?>, Object[]> t = worldObjects.get(selIndex);
			notifySelect(t.a, true);
		}
		selectedIndices.addAll(newIndices);
		if (writeUndo) {
			execute(Operation.NO_OPERATION, Operation.NO_OPERATION, "Select objects in list", false);
		}
	}

	public void removeSelectableObject(Triplet<Placeable, Constructor<?>, Object[]> p) {
		this.endCurrentTransformation(true);
		int index = this.indexOf(p);
		if (index == -1) {
			throw new RuntimeException("Error: Attempting to remove unknown object " + p.a);
		}
		// The membership is removed at the old index, but later indices are not shifted here,
		// unlike in objectsDestroyed.
		mapSettings.objectGroupRoot.getObjectMemberships().remove(index);
		worldObjects.remove(index);
		if (selectedIndices.remove(new Integer(index))) {
			notifySelect(p.a, false);
		}
		this.editorUI.worldObjectsChanged();
	}

	/**
	 * Removes each destroyed object from the list by identity. Each entry of the returned pair is
	 * that object's index at the moment it was removed, plus its group, so that objectsRevived can
	 * reinsert them.
	 */
	public Pair<int[], String[]> objectsDestroyed(ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> destroyedObjects) {
		int[] indices = new int[destroyedObjects.size()];
		String[] groups = new String[destroyedObjects.size()];
		for (int j = 0; j < destroyedObjects.size(); j++) {
			assert (destroyedObjects.get(j).a.isDestroyed());
			Object removed = null;
			for (int i = 0; i < worldObjects.size(); i++) {
				Placeable p = worldObjects.get(i).a;
				if (destroyedObjects.get(j).a == p) {
					if (selectedIndices.contains(new Integer(i))) {
						notifySelect(p, false);
						selectedIndices.remove(new Integer(i));
					}
					indices[j] = i;
					removed = worldObjects.remove(i);
					groups[j] = mapSettings.objectGroupRoot.getObjectMemberships().remove(i);
					// Everything after the removed slot moves down by one, so selected indices and
					// group IDs must follow. Later objects in destroyedObjects are searched after
					// this shift, so their recorded indices already account for earlier removals.
					shiftIndices(i + 1, -1, -1);
					break;
				}
			}
			assert (removed != null);
		}
		this.editorUI.worldObjectsChanged();
		return new Pair<int[], String[]>(indices, groups);
	}

	public void objectsRevived(ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> objects, int[] indices,
			String[] groupMemberships, Operation.LinkOperation.LinkData[] linkDatas) {
		TreeMap<Integer, String> mem = mapSettings.objectGroupRoot.getObjectMemberships();
		assert (indices.length == objects.size());
		// Reinsertion walks backwards, undoing the removals of objectsDestroyed in reverse order,
		// so each stored index is valid again at the moment its object is inserted.
		for (int i = indices.length - 1; i >= 0; i--) {
			assert (!objects.get(i).a.isDestroyed());
			int insertionIndex = indices[i];
			// The tail is copied before it is rewritten, because re-putting keys while iterating
			// the live tailMap view would collide with keys not yet moved. Example: with
			// memberships at 2 and 3, inserting at 2 moves them to 3 and 4.
			Map<Integer, String> toShift = new HashMap<>(mem.tailMap(insertionIndex));
			for (Integer k : toShift.keySet()) {
				mem.remove(k);
			}
			for (Map.Entry<Integer, String> e : toShift.entrySet()) {
				mem.put(e.getKey() + 1, e.getValue());
			}
			worldObjects.add(insertionIndex, objects.get(i));
			if (groupMemberships[i] != null) {
				mem.put(insertionIndex, groupMemberships[i]);
			}
		}
		// Links are applied only after every object is back at its index, since link data refers
		// to list positions.
		for (Operation.LinkOperation.LinkData l : linkDatas) {
			l.apply(this);
		}
		this.editorUI.worldObjectsChanged();
	}

	/**
	 * @param windowZ linear window depth
	 * @return whether the depth lies within the selectable range
	 */
	public boolean isInDepthRangeLinear(double windowZ) {
		// A negative depth is never selectable. The distance limit is applied only when
		// selectabilityLimit is enabled, and the bound is exclusive.
		if (windowZ >= 0 && (!this.mapSettings.selectabilityLimit.get()
				|| windowZ < this.mapSettings.selectableDistance.get())) {
			return true;
		}
		return false;
	}

	public WorldEditorSettings getSettings() {
		return settings;
	}

	public MapLocalEditorSettings getMapSettings() {
		return mapSettings;
	}

	public Placeable getPivotObject() {
		if (selectedIndices.isEmpty()) {
			return null;
		}
		// Every pivot mode other than FIRST_SELECTED uses the most recently added selected index;
		// an empty selection yields null.
		if (settings.pivotMode.get() == Pivot.FIRST_SELECTED) {
			return worldObjects.get(selectedIndices.first()).a;
		} else {
			return worldObjects.get(selectedIndices.last()).a;
		}
	}

	public void repaintUI() {
		this.editorUI.repaintUI();
	}

	/**
	 * Enqueues a runnable into the runnable queue. This method is thread safe.
	 *
	 * @param runnable
	 */
	public synchronized void enqueueRunnable(Runnable runnable) {
		eventQueue.offer(runnable);
	}

	/**
	 * Fetches the next Runnable object from the tasks enqueued via
	 * enqueueRunnable(), or null if there is none
	 */
	private synchronized Runnable dequeueRunnable() {
		return eventQueue.poll();
	}

	/**
	 * Starts a visual transformation operation, recording the selected objects'
	 * states for undo.
	 */
	public void startVisualOperation() {
		// A transformation still running is closed first, so its own undo entry is written before
		// the new before-state is captured.
		if (this.currentTransformation != Trans.NONE) {
			this.endCurrentTransformation(true);
		}
		setInverseVisualOperation();
	}

	private void setInverseVisualOperation() {
		Integer[] selected = new Integer[selectedIndices.size()];
		selectedIndices.toArray(selected);
		Placeable[] objects = new Placeable[selectedIndices.size()];
		int c = 0;
		for (Integer selIndex : selectedIndices) {
			objects[c] = worldObjects.get(selIndex).a;
			c++;
		}
		inverseVisualOp = new Operation.VisualOperation(selected, objects);
	}

	/**
	 * Ends the recording of the selected objects' states before and after any
	 * modification within a batch.
	 */
	public void endVisualOperation() {
		// Needs a prior startVisualOperation. The after-state is taken from the current selection,
		// which is assumed to match the one captured at the start.
		assert (inverseVisualOp != null);
		Integer[] selected = new Integer[selectedIndices.size()];
		selectedIndices.toArray(selected);
		Placeable[] selectedObjects = new Placeable[selectedIndices.size()];
		int c = 0;
		for (Integer selIndex : selectedIndices) {
			selectedObjects[c] = worldObjects.get(selIndex).a;
			c++;
		}
		Operation.VisualOperation transformationOp = new Operation.VisualOperation(selected, selectedObjects);
		execute(transformationOp, inverseVisualOp, "Visual operation", true);
		inverseVisualOp = null;
	}

	public Set<Integer> getSelectedIndices() {
		return selectedIndices;
	}

	public boolean isSelectionEmpty() {
		return selectedIndices.isEmpty();
	}

	public Placeable[] getSelectedObjects() {
		Placeable[] objects = new Placeable[selectedIndices.size()];
		int c = 0;
		for (Integer selIndex : selectedIndices) {
			objects[c] = worldObjects.get(selIndex).a;
			c++;
		}
		return objects;
	}

	/**
	 * Switches to the given map if mapDataName is different to the current map,
	 * loading it if its file exists.
	 *
	 * @param mapDataName name of the map data to load
	 * @param forceReset  if true, instances are reset even if the map stays the same
	 * @return Whether the specified map was different from the previous one
	 */
	public static boolean spawnMap(String mapDataName, boolean forceReset) {
		// Only a different map clears the selection and loads from file; forceReset alone just
		// resets running instances. A map without a .dat file is not loaded, but the call still
		// reports a change.
		boolean change = !Calc.equals(World.me.getCurrentMapData().name, mapDataName);
		if (change) {
			me.clearSelected();
		}
		if (forceReset || change) {
			if (me.instancesStarted) {
				me.resetInstances();
			}
		}
		if (change && new File(MapData.DIR, mapDataName + ".dat").exists()) {
			loadMap(mapDataName, false);
		}
		return change;
	}

	private void clearSelected() {
		for (Integer selIndex : selectedIndices) {
			Triplet<Placeable, Constructor<?>, Object[]> t = worldObjects.get(selIndex);
			notifySelect(t.a, false);
		}
		selectedIndices.clear();
	}

	/**
	 * Selecting an entity turns off its batched render units and deselecting turns them back on;
	 * non-entities are ignored.
	 */
	private void notifySelect(Placeable e, boolean select) {
		if (e instanceof Entity) {
			setRenderUnitsActive((Entity) e, !select);
		}
	}

	/**
	 * Units are toggled only on live, visible, batch-rendered owners, while mixins are visited
	 * recursively regardless of whether the parent qualifies.
	 */
	private void setRenderUnitsActive(Entity e, boolean active) {
		if (!e.isDestroyed() && e.visible && e instanceof RenderUnitOwner
				&& ((RenderUnitOwner) e).useBatchedRendering()) {
			RenderUnit[] ru = ((RenderUnitOwner) e).getRenderUnits();
			assert (ru != null) : "Error: " + e + " did not generate its RenderUnits on request";
			for (RenderUnit u : ru) {
				assert (u != null) : "Bad RenderUnitOwner: " + e;
				u.setActive(active);
			}
		}
		for (Entity mixin : e.getMixins()) {
			setRenderUnitsActive(mixin, active);
		}
	}

}
