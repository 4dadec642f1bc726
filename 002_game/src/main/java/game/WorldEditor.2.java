package game;
import game.environment.World;
import game.esoteric.Checkpoint;
import graphics.Mtllib;

import gui.EditorUI;

import io.IOH;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.SwingUtilities;
import main.Main;
import main.Scene;
import mechanics.MotionAxis;
import mechanics.RegisteredTerrain;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.MapLocalEditorSettings;
import mechanics.editor.ObjectGroup;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;

import util.Asserter;
import util.Calc;
import util.IOrderHashSet;
import util.Pair;
import util.Triplet;
import util.V3D;

/**
 * Editor entity that turns keyboard and mouse input into undoable operations on the registered
 * world objects. The static me is used as the shared instance from queued work and Swing
 * callbacks.
 */
public class WorldEditor extends Entity {
	public static WorldEditor me;
	MapLocalEditorSettings mapSettings;
	/**
	 * Inverse of the transformation currently in progress
	 */
	protected Operation.Transformation inverseTransformationOp = null;
	/**
	 * The registered objects in the world
	 */
	protected ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> worldObjects = new ArrayList<>();
	/**
	 * Selected objects
	 */
	protected IOrderHashSet<Integer> selectedIndices = new IOrderHashSet<>();
	/*
	 * The object the mouse is currently on.
	 */
	protected Placeable highlightedObject = null;
	
	/**
	 * Whether the editor is active
	 */
	protected boolean editingEnabled = false;
	/**
	 * Screen point where the box selection was started. It is only valid once boxSelectStarted is
	 * true.
	 */
	protected int mouseStartX, mouseStartY;
	/**
	 * If only positions should be changed by a rotation/scale
	 */
	protected boolean translationOnly = false;
	protected Axes currentAxesMode = Axes.VIEW;
	protected boolean useDepthBuffer = false;
	/**
	 * Typed number input for the current transformation
	 */
	protected String numberInput = null;
	/**
	 * Sign for numberInput. It is kept separately so that a minus can be typed before any digit.
	 */
	protected boolean numberNegative;
	protected boolean boxSelectStarted = false;
	protected boolean boxSelectCircle = false;
	protected boolean linkReverse = false;
	protected Trans currentTransformation = Trans.NONE;
	
	public static enum Trans {
		NONE,
		INITIAL_PLACEMENT,
		TRANSLATION,
		ROTATION,
		SCALE,
		BOXSELECT,
		LINK,
		METADATA
	}
	public static enum Axes {
		VIEW,
		X,
		Y,
		Z,
		LOCAL_X,
		LOCAL_Y,
		LOCAL_Z,
		YZ,
		XZ,
		XY,
		LOCAL_YZ,
		LOCAL_XZ,
		LOCAL_XY;
		/**
		 * The values() array is cached once because values() returns a new copy on every call and
		 * get() is used on every axis key press.
		 */
		static Axes[] values;
		static {
			values = values();
		}
		/**
		 * Relies on the declaration order: each plane constant sits a fixed distance after its
		 * single axis, so a plane can be reached by adding an offset to the axis ordinal.
		 */
		static Axes get(int i) {
			return values[i];
		}
		int i() {
			return ordinal();
		}
	}
	public final EditorUI editorUI;
	protected boolean editorClosed;
	@Override
	public void step() {
		super.step();
		
		// The toggle is only possible when the editor argument is given or the extra key is held.
		// A closed editor window while editing is still on also toggles editing back off.
		if (Main.args.contains("editorEnabled") || IOH.checkKey(113)) {
			if ( IOH.checkKeyPressed(9) ||
					(editorClosed && editingEnabled) ||
						IOH.checkKeyPressed(27) && editingEnabled && currentTransformation == Trans.NONE
					) {
				toggleEditingEnabled();
			}
		}
		// Nothing below runs while editing is off, including queued runnables and instantiations,
		// which stay queued until editing is turned on.
		if (!editingEnabled) {
			return;
		}
		boolean ctrl = IOH.checkKey(17);
		boolean shift = IOH.checkKey(16);
		boolean alt = IOH.checkKey(18);
		Runnable r;
		// Drains every queued runnable in this frame, including any that are enqueued while the
		// loop runs.
		while ((r = dequeueRunnable()) != null) {
			r.run();
		}
		Pair<Constructor<?>, Object[]> cons = dequeueInstantiation();
		if (cons != null) {
			// Shift with an existing selection turns the queued instantiation into a duplicate
			// that takes its group, transformation, visuals and custom parameters from the pivot
			// object instead of the defaults.
			if (shift && !selectedIndices.isEmpty()) {
				/*
				 * Duplicate selected objects
				 */
				if (currentTransformation != Trans.NONE) {
					// Commits the running transformation before adding objects, so its inverse
					// still refers to the old indices.
					endCurrentTransformation(true);
				}
				// New objects are appended, so the first one will land at the current list size.
				int start = worldObjects.size();
				Placeable src = getPivotObject();
				String groupName = mapSettings.objectGroupRoot.getObjectMemberships().get(indexOf(src));
				Operation.ConstructorInvoker op = new Operation.ConstructorInvoker(
						cons.a, cons.b, true, groupName);
				Operation.InverseConstructorInvoker invOp = new Operation.InverseConstructorInvoker(op);
				Operation.Transformation.TransformationData transOp =  new Operation.Transformation.TransformationData(
										start,
										src,
										(byte) 71,
										true);
				Operation.VisualOperation.VisualData visualOp = new Operation.VisualOperation.VisualData(
										start,
										src);
				invOp = new Operation.InverseConstructorInvoker(op);
				Enum[] customParams = null;
				Object[] customValues = null;
				// Captures the parameter values now, so the copy reproduces the source's current
				// customization rather than the constructor defaults.
				if (src instanceof Customizable) {
					customParams = ((Customizable)src).getParameterNames();
					customValues = new Object[customParams.length];
					for (int j = 0; j < customParams.length; ++j) {
						customValues[j] = ((Customizable)src).getParameterValue(customParams[j]);
					}
				}
				Operation.MultiConstructorInvoker macroOp = new Operation.MultiConstructorInvoker(
										op, transOp, visualOp, customParams, customValues);
				Operation.InverseMultiConstructorInvoker invMacroOp = 
						new Operation.InverseMultiConstructorInvoker(invOp);

				boolean success = execute(macroOp, invMacroOp, selectedIndices.size() + " object(s) duplicated", true);
				// Moves straight into translation so the copy can be dragged away from its source.
				if (success && !selectedIndices.isEmpty()) {
					/*
					 * Change to translation mode
					 */
					startTransformation(Trans.TRANSLATION);
				}
			} else {
				if (currentTransformation != Trans.NONE) {
					endCurrentTransformation(true);
				}
				// add to given group or none
				ObjectGroup group = mapSettings.objectGroupRoot.getGroupMap().get(mapSettings.activeObjectGroup.get());
				String groupName = null;
				// A group without a parent is treated as the root, and objects created while the
				// root is active are not put in any group.
				if (group != null && group.getParent() != null) {
					groupName = group.getName();
				}
				Operation.ConstructorInvoker op = new Operation.ConstructorInvoker(
						cons.a, cons.b, false, groupName);
				Operation inverse = new Operation.InverseConstructorInvoker(op);
				execute(op, inverse, "Object created: " + cons.a.getDeclaringClass().getSimpleName(), true);
			}
		}
		else if (shift && (IOH.checkKeyPressed(68) || IOH.checkKeyPressed(69)) && 
				!selectedIndices.isEmpty()) {
			/*
			 * Start the duplication  
			 */
			Placeable[] oldSelected = getSelectedObjects();
			if (currentTransformation != Trans.NONE) {
				endCurrentTransformation(true);
			}
			int num = selectedIndices.size();
			// Copy c is appended at index start + c, in the iteration order of selectedIndices.
			// For example, with 10 objects and 3 selected, the copies get indices 10, 11 and 12.
			int start = worldObjects.size();
			Operation.ConstructorInvoker[] ops = new Operation.ConstructorInvoker[num];
			Operation.Transformation.TransformationData[] transOps = new Operation.Transformation.TransformationData[num];
			Operation.VisualOperation.VisualData[] visualOps = new Operation.VisualOperation.VisualData[num];
			Enum[][] customParams = new Enum[num][];
			Object[][] customValues = new Object[num][];
			Operation.InverseConstructorInvoker[] invOps = new Operation.InverseConstructorInvoker[num];
			int c = 0;
			for (Integer selIndex : selectedIndices) {
				Triplet<Placeable, Constructor<?>, Object[]> t = worldObjects.get(selIndex);	
				String groupName = mapSettings.objectGroupRoot.getObjectMemberships().get(indexOf(t));
				ops[c] = new Operation.ConstructorInvoker(t.b, t.c, true, groupName);
				transOps[c] =  new Operation.Transformation.TransformationData(
										start + c,
										t.a,
										(byte) 71,
										true);
				visualOps[c] = new Operation.VisualOperation.VisualData(
										start + c,
										t.a);
				invOps[c] = new Operation.InverseConstructorInvoker(ops[c]);
				if (t.a instanceof Customizable) {
					customParams[c] = ((Customizable)t.a).getParameterNames();
					customValues[c] = new Object[customParams[c].length];
					for (int j = 0; j < customParams[c].length; ++j) {
						customValues[c][j] = ((Customizable)t.a).getParameterValue(customParams[c][j]);
					}
				}
				c++;
			}
			Operation.MultiConstructorInvoker op =
							new Operation.MultiConstructorInvoker(
									ops, transOps, visualOps, customParams, customValues);
			Operation.InverseMultiConstructorInvoker invOp = 
							new Operation.InverseMultiConstructorInvoker(invOps);
			boolean success = execute(op, invOp, selectedIndices.size() + " object(s) duplicated", true);
			
			/*
			 *  Now extrude the links from the previous objects... 
			 */
			try {
				// The i-th new object is assumed to be the copy of the i-th old object. This
				// depends on the duplication keeping the selection order.
				Placeable[] newSelected = getSelectedObjects();
				ArrayList<Linkable> oldLinkables = new ArrayList<>();
				ArrayList<Integer> linkableIndexOffsets = new ArrayList<>();
				ArrayList<Linkable> newLinkables = new ArrayList<>();
				for (int i = 0; i < oldSelected.length; ++i) {
					if (oldSelected[i] instanceof Linkable) {
						oldLinkables.add( (Linkable)oldSelected[i] );
						linkableIndexOffsets.add(i);
						newLinkables.add( (Linkable)newSelected[i] );
					}
				}
				// The inverse link data is captured before setLinks changes the new objects, so
				// undo restores the links the copies had right after creation.
				Operation.LinkOperation.LinkData[] invLOps = 
						new Operation.LinkOperation.LinkData[newLinkables.size()];
				for (int i = 0; i < newLinkables.size(); ++i) {
					invLOps[i] = new Operation.LinkOperation.LinkData(newLinkables.get(i)); //undo redo the links!
				}
				for (int i = 0; i < newLinkables.size(); ++i) {
					Linkable oldObject = oldLinkables.get(i);
					Linkable newObject = newLinkables.get(i);
					if (!(newObject instanceof Linkable)) {
						continue;
					}
					if (!(oldObject instanceof Linkable)) {
						System.err.println("Warning: Duplicated object should be a " + oldObject.getClass().getSimpleName() + " but is a " + newObject.getClass().getSimpleName());
						continue;
					}
					/*
					 *  set the new object's links to the copies of the old object's links
					 */
					Linkable[] oldLinks = oldObject.getLinks();
					ArrayList<Linkable> newLinks = new ArrayList<>();
					// Only links that point inside the duplicated set are carried over, remapped
					// to the matching copy. Links to objects outside the selection are dropped.
					for (int j = 0; j < oldLinks.length; ++j) {
						// get new equivalent linkable
						Linkable candidate = oldLinks[j];
						for (int k = 0; k < oldLinkables.size(); ++k) {
							if (oldLinkables.get(k) == candidate) {
								newLinks.add(newLinkables.get(k));
								break;
							}
						}
					}
					newObject.setLinks(newLinks.toArray(new Linkable[newLinks.size()]));
				}
				Operation.LinkOperation.LinkData[] lOps = 
						new Operation.LinkOperation.LinkData[newLinkables.size()];
				for (int i = 0; i < newLinkables.size(); ++i) {
					lOps[i] = new Operation.LinkOperation.LinkData(newLinkables.get(i));
				}
				Operation.LinkOperation lOp = new Operation.LinkOperation(lOps);
				Operation.LinkOperation invLOp = new Operation.LinkOperation(invLOps);
				// The extra flags are passed to the overload of execute. Their meaning is defined
				// there.
				me.execute(lOp, invLOp, "Extruded selected objects from previous objects", true, true, true);
			} catch (IllegalArgumentException e) {
				System.err.println("Unexpected problem in extruding:");
				e.printStackTrace();
			}	
			
			/*
			 *  Extrude links in WorldEditor
			 */
			if (success) {
				// The second shortcut key also links every original to its copy. The alt key
				// reverses the link direction.
				if (IOH.checkKeyPressed(69)) {
					try {
						Placeable[] newSelected = getSelectedObjects();
						// The set holds each linkable only once, so one before-and-after snapshot
						// covers objects that appear in both selections.
						HashSet<Linkable> relevantLinkables = new HashSet<>();
						for (Placeable p : newSelected) {
							if (p instanceof Linkable) {
								relevantLinkables.add((Linkable)p);
							}
						}
						for (Placeable p : oldSelected) {
							if (p instanceof Linkable) {
								relevantLinkables.add((Linkable)p);
							}
						}
						Linkable[] set = new Linkable[relevantLinkables.size()];
						relevantLinkables.toArray(set);
						relevantLinkables = null;
						Operation.LinkOperation.LinkData[] invLOps = 
								new Operation.LinkOperation.LinkData[set.length];
						for (int i = 0; i < set.length; ++i) {
							invLOps[i] = new Operation.LinkOperation.LinkData(set[i]); //undo redo the links!
						}
						
						Placeable[] from, to;
						if (alt) {
							from = newSelected;
							to = oldSelected;
						} else {
							from = oldSelected;
							to = newSelected;
						}
						// Pairing by position only makes sense if both selections are the same
						// length.
						if (from.length != to.length)  {
							throw new IllegalArgumentException("New selection does not match old selection after extruding: " + newSelected.length + "/" + oldSelected.length);
						}
						for (int i = 0; i < from.length; ++i) {
							if (!(from[i] instanceof Linkable)) {
								continue;
							}
							if (!(to[i] instanceof Linkable)) {
								System.err.println("Warning: Extruded object at " + i + " should be a " + oldSelected[i].getClass().getSimpleName() + " but is a " + newSelected[i].getClass().getSimpleName());
								continue;
							}
							/*
							 *  link each source object to its counterpart
							 */
							((Linkable)from[i]).addLink((Linkable)to[i]);
							
						}
						Operation.LinkOperation.LinkData[] lOps = 
								new Operation.LinkOperation.LinkData[set.length];
						for (int i = 0; i < set.length; ++i) {
							lOps[i] = new Operation.LinkOperation.LinkData(set[i]);
						}
						Operation.LinkOperation lOp = new Operation.LinkOperation(lOps);
						Operation.LinkOperation invLOp = new Operation.LinkOperation(invLOps);
						me.execute(lOp, invLOp, "Extruded selected objects from previous objects", true, true, true);
					} catch (IllegalArgumentException e) {
						System.err.println("Unexpected problem in extruding:");
						e.printStackTrace();
					}	
				}
				if (!selectedIndices.isEmpty()) {
					startTransformation(Trans.TRANSLATION);
				}
			}
		}		
		/*
		 * If Camera Rotating Shortcut Trans
		 */
		boolean useRelativeMouse =
					(IOH.checkMouse(2) ||
							(alt &&
								IOH.checkMouse(1))
							)
					&& currentTransformation != Trans.BOXSELECT;
		if (useRelativeMouse) {
			IOH.enableRelativeMouse();
		}
		else {
			IOH.disableRelativeMouse(null);
		}

		/*
		 * Current Transformation
		 */
		doUserTransformations();

		/*
		 * Highlight an object to select
		 */
		chooseHighlightedObject();

		/*
		 * End current Transformation
		 */
		if (
				(IOH.checkMousePressed(1) || 
				 IOH.checkMousePressed(2)
				 )
				 && currentTransformation == Trans.BOXSELECT && !boxSelectStarted
				/*
				 * The first press in box select mode sets the start of the box
				 */) {
			mouseStartX = IOH.mouseX();
			mouseStartY = IOH.mouseY();
			boxSelectStarted = true;
		}
		else if (IOH.checkMousePressed(1) || IOH.checkMousePressed(2)) {
			endCurrentTransformation(false);
		}
		// A left release always ends the transformation, which makes drag-and-release commit it. A
		// right release only does so for a started box.
		if (IOH.checkMouseReleased(1) || 
				(IOH.checkMouseReleased(2)
				&& currentTransformation == Trans.BOXSELECT && boxSelectStarted)) {
			endCurrentTransformation(false);
		}
		if (IOH.checkKeyPressed(27)) {
			endCurrentTransformation(true);
		}
		if (IOH.checkKeyPressed(10)) {
			endCurrentTransformation(false);
		}

		/*
		 * Select one object.
		 */
		if (IOH.checkMouseReleased(3)) {
			if (currentTransformation == Trans.NONE) {
				if (highlightedObject != null) {
					/*
					 * Click Mode to add/subtract item to selection
					 */
					if (IOH.checkKey(16)) {
						// The state is stored before the selection changes, so the entry recorded
						// with NO_OPERATION can undo the change.
						storeState();
						boolean remove = isSelected(highlightedObject);
						if (remove) {
							notifySelect(highlightedObject, false);
							// Asserter.check verifies the selection really contained or lacked the
							// object, which means highlightedObject and selectedIndices agreed.
							Asserter.check(selectedIndices.remove(new Integer(indexOf(highlightedObject))));
						} else {
							notifySelect(highlightedObject, true);
							Asserter.check(selectedIndices.add(indexOf(highlightedObject)));
						}
						execute(Operation.NO_OPERATION, Operation.NO_OPERATION, (remove ? "Removed " : "Added ") + highlightedObject + " to selection", false);
					}
					/*
					 * Click mode to select a single item
					 */
					else {
						// Clicking the object that is already the single selection records
						// nothing, so no empty undo entries pile up.
						if (selectedIndices.size() != 1 ||
								!isSelected(highlightedObject)) {
							storeState();
							clearSelected();
							notifySelect(highlightedObject, true);
							selectedIndices.add(indexOf(highlightedObject));
							execute(Operation.NO_OPERATION, Operation.NO_OPERATION, "Selected " + highlightedObject, false);
						}
					}
				}
				/*
				 * Clicked on nothing, but did not hold shift on purpose, so deselect all.
				 */
				else if (!IOH.checkKey(16) && !selectedIndices.isEmpty()) {
					storeState();
					clearSelected();
					execute(Operation.NO_OPERATION, Operation.NO_OPERATION, "Cleared selection", false);
				}
			} else {
				// cancel
				endCurrentTransformation(true);
			}
		}
		/*
		 * Select all movable terrain with a motion axis, or clear the selection
		 */
		if (IOH.checkKeyPressed(77)) {
			storeState();
			endCurrentTransformation(true);
			// Acts as a toggle: with an empty selection it selects all movable terrain that has a
			// motion axis, otherwise it clears the selection.
			if (selectedIndices.isEmpty()) {
				for (int i = 0; i < worldObjects.size(); ++i) {
					Placeable p = worldObjects.get(i).a;
					if (p instanceof RegisteredTerrain.MovableTerrain &&
							((RegisteredTerrain.MovableTerrain)p).getMotionAxis() !=
							MotionAxis.NONE) {
						notifySelect(p, true);
						selectedIndices.add(i);
					}
				}
			} else {
				clearSelected();
			}
			execute(Operation.NO_OPERATION, Operation.NO_OPERATION, !selectedIndices.isEmpty() ? "Selected MotionAxis" : "Cleared selection", false);
		}
		/*
		 * Select all selectable objects, or clear the selection
		 */
		if (IOH.checkKeyPressed(65)) {
			storeState();
			endCurrentTransformation(true);
			if (selectedIndices.isEmpty()) {
				for (int i = 0; i < worldObjects.size(); ++i) {
					Placeable p = worldObjects.get(i).a;
					V3D v = new V3D();
					// The position is converted into v before the selectability test. Objects that
					// fail the test are skipped.
					Scene.particlePositionLinear(p.getPosition(), v);
					if (isSelectableLinear(p, v)) {
						notifySelect(p, true);
						selectedIndices.add(i);
					}
				}
			} else {
				clearSelected();
			}
			execute(Operation.NO_OPERATION, Operation.NO_OPERATION, !selectedIndices.isEmpty() ? "Selected all" : "Cleared selection", false);
		}
		if (ctrl && IOH.checkKeyPressed(73)) {
			storeState();
			endCurrentTransformation(true);
			// The selection is copied before it is cleared, so the inversion can still tell which
			// objects were selected.
			HashSet<Integer> exclude = new HashSet<>(selectedIndices);
			clearSelected();
			for (int i = 0; i < worldObjects.size(); ++i) {
				Placeable p = worldObjects.get(i).a;
				V3D v = new V3D();
				Scene.particlePositionLinear(p.getPosition(), v);
				if (!exclude.contains(i) &&
						isSelectableLinear(p, v)) {
					notifySelect(p, true);
					selectedIndices.add(i);
				}
			}
			execute(Operation.NO_OPERATION, Operation.NO_OPERATION, "Inverted Selection", false);
		}
		
		if (alt && !shift && !ctrl && IOH.checkKeyPressed(67)) {
			// set initial checkpoint
			String oldCP = World.me.getCurrentMapData().initialCheckpointName;
			// A non-checkpoint pivot gives null, which clears the initial checkpoint. When both
			// the old and the new value are null, no operation is recorded.
			String newCP = getPivotObject() instanceof Checkpoint ? getPivotObject().getName() : null;
			
			if (oldCP == null && newCP == null) {
				editorUI.message("Initial Checkpoint is null.");
			} else {
				// The anonymous operations capture oldCP and newCP, so undo and redo restore these
				// exact names whatever happens to the map data later.
				Operation invOp = new Operation() {
					@Override
					public void apply(WorldEditor w) throws OperationFailedException {
						World.me.setInitialCheckpoint(oldCP);
					}
				};
				Operation op = new Operation() {
					@Override
					public void apply(WorldEditor w) throws OperationFailedException {
						World.me.setInitialCheckpoint(newCP);
					}
				};
				me.execute(op, invOp, "Changed Initial Checkpoint to " + newCP, true);
			}
		}
		
		// The materials are reloaded first. The UI rebuild is handed to the Swing event thread,
		// which means it reads the pivot and checkpoint names a little later, not at this moment.
		if (IOH.checkKeyPressed(118)) {
			Mtllib.reload();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					me.editorUI.rebuild(
								me.mapSettings,
								me.getPivotObject(),
								me.getCheckpointNames()
							);
				}
			});
		}
		
		/*
		 * Choose to use Depth Buffer or set position to zero Transformation
		 */
		if (IOH.checkKeyPressed(71)) {
			if (currentTransformation == Trans.TRANSLATION) {
				useDepthBuffer = !useDepthBuffer;
			}
			else {
				// Holding alt zeroes the position. The translation is started first so the change
				// is recorded with an inverse and can be undone, then it is committed at once.
				endCurrentTransformation(true);
				if (!selectedIndices.isEmpty()) {
					startTransformation(Trans.TRANSLATION);
					if (IOH.checkKey(18)) {
						for (Integer selIndex : selectedIndices) {
							Triplet<Placeable, Constructor<?>, Object[]> t = worldObjects.get(selIndex);
							Placeable p = t.a;
							p.getPosition().set(0.0, 0.0, 0.0);
						}
						endCurrentTransformation(false);
					}
				}
			}
		}
		
		/*
		 * Align to Player
		 */
		if (IOH.checkKeyPressed(80) && ctrl &&
				alt && currentTransformation == Trans.NONE) {
			if (currentTransformation != Trans.NONE) {
				endCurrentTransformation(true);
			}
			if (!selectedIndices.isEmpty()) {
				// The same mask is used for the inverse snapshot and for transformationChanged, so
				// undo restores exactly the parts that were changed here.
				byte mask = 5;
				setInverseTransformations((byte)mask);
				
				assert inverseTransformationOp != null;
				
				V3D cx = Player.me.vX;
				// The player's z is cloned before the cross products, so the player's own vectors
				// stay unchanged. y = z × x is normalized and z is recomputed as x × y, which
				// gives an orthonormal frame even when the inputs were not perfectly
				// perpendicular.
				V3D cz = Player.me.vZ.clone();
				V3D cy = cz.createCross(cx).normalize();
				cz.setCross(cx, cy);
				// Objects that only support a fixed rotation get the heading of the x vector in
				// the horizontal plane.
				double cdir = Calc.dir(0D, 0D, cx.x(), cx.y());
				Integer[] selected = new Integer[selectedIndices.size()];
				selectedIndices.toArray(selected);
				Placeable[] objects = new Placeable[selectedIndices.size()];
				int c = 0;
				for (final Integer selIndex : selectedIndices) {
					Triplet<Placeable, Constructor<?>, Object[]> t = worldObjects.get(selIndex);
					objects[c] = t.a;
					objects[c].getPosition().set(Player.me.pos);
					if (objects[c] instanceof FreeRotateable) {
						((FreeRotateable)objects[c]).getXVector().set(cx);
						((FreeRotateable)objects[c]).getYVector().set(cy);
						((FreeRotateable)objects[c]).getZVector().set(cz);
					} else if (objects[c] instanceof FixedRotateable) {
						((FixedRotateable)objects[c]).setRotation(cdir);
					}
					objects[c].transformationChanged(mask);
					c++;
				}
				
				Operation.Transformation transformationOp =
						new Operation.Transformation(selected, objects, inverseTransformationOp.getMask());
				execute(transformationOp, inverseTransformationOp, "Align object(s) to player", true);
				// The inverse is cleared after use so that a later endCurrentTransformation cannot
				// execute it a second time.
				inverseTransformationOp = null;
				
				assert currentTransformation == Trans.NONE;
			}
		}
		/*
		 * Align to Camera, or move the camera to the first selected object
		 */
		if (IOH.checkKeyPressed(48) && currentTransformation == Trans.NONE) {
			if (ctrl && alt) {
				if (currentTransformation != Trans.NONE) {
					endCurrentTransformation(true);
				}
				if (!selectedIndices.isEmpty()) {
					byte mask = 5;
					setInverseTransformations((byte)mask);
					
					assert inverseTransformationOp != null;
					
					V3D cx = Camera.me.x;
					V3D cz = Camera.me.z.clone();
					V3D cy = cz.createCross(cx).normalize();
					cz.setCross(cx, cy);
					double cdir = Calc.dir(0D, 0D, cx.x(), cx.y());
					Integer[] selected = new Integer[selectedIndices.size()];
					selectedIndices.toArray(selected);
					Placeable[] objects = new Placeable[selectedIndices.size()];
					int c = 0;
					for (final Integer selIndex : selectedIndices) {		
						objects[c] = worldObjects.get(selIndex).a;					
						objects[c].getPosition().set(Camera.me.pos);
						if (objects[c] instanceof FreeRotateable) {
							((FreeRotateable)objects[c]).getXVector().set(cx);
							((FreeRotateable)objects[c]).getYVector().set(cy);
							((FreeRotateable)objects[c]).getZVector().set(cz);
						} else if (objects[c] instanceof FixedRotateable) {
							((FixedRotateable)objects[c]).setRotation(cdir);
						}
						objects[c].transformationChanged(mask);
						c++;
					}
					
					Operation.Transformation transformationOp =
							new Operation.Transformation(selected, objects, inverseTransformationOp.getMask());
					execute(transformationOp, inverseTransformationOp, "Align object(s) to camera", true);
					inverseTransformationOp = null;

					assert currentTransformation == Trans.NONE;
				}
			}
			else if (!selectedIndices.isEmpty()) {
				// copy first object config to camera
				Triplet<Placeable, Constructor<?>, Object[]> obj = worldObjects.get(selectedIndices.iterator().next());
				// apply to camera
				Camera.me.pos.set(obj.a.getPosition());
				if (obj.a instanceof FreeRotateable) {
					Camera.me.x.set(((FreeRotateable)obj.a).getXVector()).normalize();
					Camera.me.y.set(((FreeRotateable)obj.a).getYVector()).normalize();
					Camera.me.z.set(((FreeRotateable)obj.a).getZVector()).normalize();
				} else if (obj.a instanceof FixedRotateable) {
					// Rebuilds the camera frame from a heading a. x = (cos a, −sin a, 0), z points
					// straight up, and y = z × x. For a = 0 this gives x = (1,0,0) and y = (0,1,0)
					// in a right-handed frame.
					double a = ((FixedRotateable)obj.a).getRotation();
					Camera.me.x.set(Math.cos(a), -Math.sin(a), 0.0);
					Camera.me.z.set(V3D.Z);
					Camera.me.y.setCross(Camera.me.z, Camera.me.x);
				}
			}
		}
		/*
		 * b Toggle (Box Select) Circle Select
		 */
		if (IOH.checkKeyPressed(66)) {
			if (currentTransformation == Trans.BOXSELECT) {
				boxSelectCircle = !boxSelectCircle;
			}
			else {
				endCurrentTransformation(true);
				// Box select and linking lock the parameter panel but do not snapshot inverses,
				// because they do not change transformations.
				editorUI.setParamsLocked(true);
				currentTransformation = Trans.BOXSELECT;
				setPivot();
			}
		}
		/*
		 * l Start linking or toggle link direction
		 */
		if (IOH.checkKeyPressed(76) && getPivotObject() != null) {
			if (currentTransformation == Trans.LINK) {
				linkReverse = !linkReverse;
			}
			else {
				endCurrentTransformation(true);
				editorUI.setParamsLocked(true);
				currentTransformation = Trans.LINK;
				setPivot();
			}
		}
		/*
		 * r Toggle Rotation Transformation Startup
		 */
		if (IOH.checkKeyPressed(82)) {
			if (currentTransformation == Trans.ROTATION) {
				// A second press while the same transformation is running toggles the
				// translation-only mode instead of restarting.
				translationOnly = !translationOnly;
			}
			else {
				endCurrentTransformation(true);
				if (!selectedIndices.isEmpty()) {
					startTransformation(Trans.ROTATION);
					// Alt resets the rotation to the identity through a recorded transformation,
					// so the reset can be undone.
					if (IOH.checkKey(18)) {
						for (Integer selIndex : selectedIndices) {
							Triplet<Placeable, Constructor<?>, Object[]> t = worldObjects.get(selIndex);
							Placeable p = t.a;
							if (p instanceof FixedRotateable) {
								((FixedRotateable)p).setRotation(0.0);
							} else if (p instanceof FreeRotateable) {
								((FreeRotateable)p).getXVector().set(V3D.X);
								((FreeRotateable)p).getYVector().set(V3D.Y);
								((FreeRotateable)p).getZVector().set(V3D.Z);
							}
						}
						endCurrentTransformation(false);
					}
				}
			}
		}
		/*
		 * s Toggle Scale Transformation Startup
		 */
		if (IOH.checkKeyPressed(83) && !ctrl && !shift) {
			if (currentTransformation == Trans.SCALE) {
				translationOnly = !translationOnly;
			}
			else {
				endCurrentTransformation(true);
				if (!selectedIndices.isEmpty()) {
					startTransformation(Trans.SCALE);
					if (IOH.checkKey(18)) {
						for (Integer selIndex : selectedIndices) {
							Triplet<Placeable, Constructor<?>, Object[]> t = worldObjects.get(selIndex);
							Placeable p = t.a;
							if (p instanceof Scaleable) {
								((Scaleable)p).setScale(1.0F, 1.0F, 1.0F);
							}
						}
						endCurrentTransformation(false);
					}
				}
			}
		}
		/*
		 * x Destroy Selected
		 */
		if (IOH.checkKeyPressed(88) && currentTransformation == Trans.NONE) {
			endCurrentTransformation(true);
			if (!selectedIndices.isEmpty()) {
				Integer[] selected = new Integer[selectedIndices.size()];
				selectedIndices.toArray(selected);
				// The reviver is built from the destroyer so that undo restores the same objects.
				Operation.Destroyer destroyer = new Operation.Destroyer(selected);
				Operation.Reviver reviver = new Operation.Reviver(destroyer);
				execute(destroyer, reviver, "Destroyed selected objects", true);
			}
		}

		/*
		 * x y z Axes Toggle
		 */
		if (currentTransformation == Trans.ROTATION ||
			currentTransformation == Trans.TRANSLATION ||
			currentTransformation == Trans.SCALE) {
			int c = currentAxesMode.i();
			// With shift, except during rotation, the axis keys pick the plane perpendicular to
			// that axis. The offset is the ordinal distance from X to YZ, which is 6, so X, Y and
			// Z map to YZ, XZ and XY.
			int plane = (IOH.checkKey(16) && currentTransformation != Trans.ROTATION) ?
					Axes.YZ.i() - Axes.X.i() : 0;
			if (IOH.checkKeyPressed(88)) {
				// Pressing the same key again flips between the global and the local version of
				// the axis or plane. For example, X becomes LOCAL_X, and LOCAL_X becomes X.
				currentAxesMode = Axes.get(
						(c == Axes.X.i() + plane ? Axes.LOCAL_X.i() : Axes.X.i()) + plane
						);
			}
			if (IOH.checkKeyPressed(89)) {
				currentAxesMode = Axes.get(
						(c == Axes.Y.i() + plane ? Axes.LOCAL_Y.i() : Axes.Y.i()) + plane);
			}
			if (IOH.checkKeyPressed(90)) {
				currentAxesMode = Axes.get(
						(c == Axes.Z.i() + plane ? Axes.LOCAL_Z.i() : Axes.Z.i()) + plane);
			}
			if (c != currentAxesMode.i()) {
				// Switching to a plane during translation or rotation drops any typed number,
				// because the value was entered for the previous axis mode.
				if (plane > 0 && currentTransformation != Trans.SCALE) {
					// reset number input
					numberInput = null;
					numberNegative = false;
				}
			}
		}

		// Undo and redo are checked last, so a shortcut earlier in this frame is recorded before
		// it can be undone.
		if (ctrl && IOH.checkKeyPressed(90)) {
			undo();
		}
		if (ctrl && IOH.checkKeyPressed(89)) {
			redo();
		}
	}
	/**
	 * Any running transformation is cancelled first. The inverse snapshot is then taken before the
	 * pivot is set and before any change, so the inverse holds the state from before the
	 * transformation.
	 */
	public void startTransformation(Trans newOperation) {
		if (currentTransformation != Trans.NONE) {
			endCurrentTransformation(true);
		}
		editorUI.setParamsLocked(true);
		currentTransformation = newOperation;
		setInverseTransformations();
		setPivot();
	}
}
