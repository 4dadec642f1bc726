package mechanics.editor;

import game.WorldEditor;

import graphics.GFX;
import graphics.Tex;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import mechanics.AABB;
import mechanics.CaveLinkable;
import mechanics.MotionAxis;
import mechanics.Obstruction;
import mechanics.RegisteredTerrain;

import util.IOrderHashSet;
import util.NullTuple;
import util.Pair;
import util.Triplet;
import util.V3D;

/**
 * A change that the World Editor can apply to the world. Every change is recorded as a forward
 * operation and its inverse (see WorldEditor.execute), which the editor applies again on undo and
 * redo.
 * <p>
 * Operations refer to objects by their index in the editor's object list, not by reference:
 * undoing and redoing a creation makes a new instance at the same index. The *Data classes are
 * also the records of map files, written and read with Kryo (WorldEditor.saveMap/loadMap), so
 * they have no-argument constructors and plain fields.
 */
public abstract class Operation {
	/**
	 * An operation that changes nothing; used where only the selection changes.
	 */
	public static final Operation NO_OPERATION = new Operation() {
		@Override
		public void apply(WorldEditor w) {
		}

		@Override
		public String toString() {
			return "selection change";
		}
	};

	/**
	 * Undo and redo apply the same instance again, so what an operation needs on a later apply is
	 * kept in its fields (ConstructorInvoker.index, Destroyer.objects).
	 */
	public abstract void apply(WorldEditor w) throws OperationFailedException;

	/**
	 * Names the change for the editor's undo and redo messages; an operation made elsewhere as an
	 * anonymous class is named after the named class that made it.
	 */
	@Override
	public String toString() {
		Class<?> c = getClass();
		// getSimpleName of an anonymous class is empty, so the name comes from the nearest named
		// enclosing class. An anonymous class made in WorldEditor gives "change in WorldEditor".
		while (c.isAnonymousClass())
			c = c.getEnclosingClass();
		return c == getClass() ? c.getSimpleName() : "change in " + c.getSimpleName();
	}

	/**
	 * "object 3" or "objects 3, 5", for toString.
	 */
	static String objects(IntStream indices) {
		String list = indices.mapToObj(String::valueOf).collect(Collectors.joining(", "));
		// The comma decides the wording: one index gives "object 3", and two give "objects 3, 5".
		// An empty stream gives "object " with nothing after it.
		return (list.contains(",") ? "objects " : "object ") + list;
	}

	/**
	 * Signals that an operation, or a parameter change, could not be carried out.
	 */
	public static class OperationFailedException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public OperationFailedException(String message) {
			super(message);
		}
	}

	/**
	 * Tells the object about the change, and the editor UI too if it shows that object.
	 */
	static void changed(WorldEditor w, Placeable p, byte mask) {
		p.transformationChanged(mask);
		if (p == w.getPivotObject())
			w.pivotParametersChanged(mask);
	}

	/**
	 * Destroys the objects and removes them from the editor's list.
	 * 
	 * @return Their indices and object groups, as WorldEditor.objectsDestroyed gives them
	 */
	static Pair<int[], String[]> destroy(WorldEditor w, ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> objects) {
		// Every object is destroyed before the editor takes them out of its list. The indices and
		// groups returned are what a Reviver puts them back with.
		for (Triplet<Placeable, Constructor<?>, Object[]> t : objects)
			t.a.destroy();
		return w.objectsDestroyed(objects);
	}

	/**
	 * Creates a placeable object with a constructor and records it in the editor's object list,
	 * together with the constructor and the parameters, which is what a map file stores of it.
	 */
	public static class ConstructorInvoker extends Operation {
		private final Constructor<?> constructor;
		private final Object[] params;
		/**
		 * true if the object is created where it belongs (a copy, an object of a loaded map);
		 * false if it enters the initial placement after creation.
		 */
		private final boolean placed;
		private final String objectGroup;
		/**
		 * Where the initial placement put the object; a redo creates it there.
		 */
		private V3D placement = null;
		private int index = -1;

		public ConstructorInvoker(Constructor<?> constructor, Object[] params, boolean placed, String objectGroup) {
			this.constructor = constructor;
			this.params = params;
			this.placed = placed;
			this.objectGroup = objectGroup;
		}

		@Override
		public void apply(WorldEditor w) throws OperationFailedException {
			apply(w, false);
		}

		/**
		 * @param keepSelection
		 *            true to leave the selection as it is, false to select only the new object
		 */
		public void apply(WorldEditor w, boolean keepSelection) throws OperationFailedException {
			// Each object gets its own copy of the vector parameters, since an entity keeps the
			// position vector it was given.
			Object[] args = params.clone();
			for (int i = 0; i < args.length; i++) {
				if (args[i] instanceof V3D)
					args[i] = ((V3D) args[i]).clone();
			}
			Placeable p;
			try {
				p = (Placeable) constructor.newInstance(args);
			} catch (InvocationTargetException e) {
				// The constructor's own exception arrives wrapped in InvocationTargetException, so
				// the message and cause name the inner one.
				throw failure(e.getCause());
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException e) {
				throw failure(e);
			}
			// A new object is named after its class (getDefaultName), made unique; a loaded map
			// then sets the stored name through its TransformationData.
			if (p.getName() == null)
				p.setName(w.getUniqueName(p, p.getDefaultName()));
			// This is set only by placementCompleted, so a redo puts the new instance where the
			// initial placement left the first one, not where the parameters say.
			if (placement != null) {
				p.setPosition(placement);
				p.transformationChanged(Placeable.CHANGE_POSITION);
			}
			// index is overwritten on every apply, so the inverse always removes the instance of
			// the latest apply. Only an object that is neither placed nor given a placement yet
			// passes this, so the end of its placement can reach placementCompleted.
			index = w.objectCreated(new Triplet<Placeable, Constructor<?>, Object[]>(p, constructor, args), !keepSelection,
					placed || placement != null ? null : this, -1, objectGroup);
		}

		private OperationFailedException failure(Throwable cause) {
			OperationFailedException e = new OperationFailedException("Could not create " +
					constructor.getDeclaringClass().getSimpleName() + ": " + cause);
			// Allowed because the exception was made without a cause; a second initCause would
			// throw IllegalStateException.
			e.initCause(cause);
			return e;
		}

		/**
		 * Called when the initial placement of the created object ends.
		 */
		public void placementCompleted(V3D position) {
			// A copy, so later changes to the vector passed in do not move where a redo creates
			// the object.
			placement = position.clone();
		}

		/**
		 * @return The index of the object created by the last apply
		 */
		public int getIndex() {
			return index;
		}

		@Override
		public String toString() {
			return "create " + constructor.getDeclaringClass().getSimpleName();
		}
	}

	/**
	 * Creates several objects, each configured with the transformation, visuals and custom
	 * parameters of another object (duplication), and selects them in order.
	 */
	public static class MultiConstructorInvoker extends Operation {
		private final ConstructorInvoker[] ops;
		private final Transformation.TransformationData[] transformations;
		private final VisualOperation.VisualData[] visuals;
		private final Enum<?>[][] customParams;
		private final Object[][] customValues;

		public MultiConstructorInvoker(ConstructorInvoker op, Transformation.TransformationData transformation,
				VisualOperation.VisualData visual, Enum<?>[] customParams, Object[] customValues) {
			this(new ConstructorInvoker[] {op}, new Transformation.TransformationData[] {transformation},
					new VisualOperation.VisualData[] {visual}, new Enum<?>[][] {customParams}, new Object[][] {customValues});
		}

		/**
		 * The arrays are parallel: entry i of each belongs to ops[i], and customValues[i] must be
		 * at least as long as customParams[i]. A null transformation, visual or customParams entry
		 * skips that step.
		 */
		public MultiConstructorInvoker(ConstructorInvoker[] ops, Transformation.TransformationData[] transformations,
				VisualOperation.VisualData[] visuals, Enum<?>[][] customParams, Object[][] customValues) {
			this.ops = ops;
			this.transformations = transformations;
			this.visuals = visuals;
			this.customParams = customParams;
			this.customValues = customValues;
		}

		@Override
		public void apply(WorldEditor w) throws OperationFailedException {
			IOrderHashSet<Integer> created = new IOrderHashSet<Integer>();
			for (int i = 0; i < ops.length; i++) {
				// true keeps each creation from replacing the selection, since all of them are
				// selected together at the end. The transformation and visual records apply by
				// their own objectIndex, which must be the index that ops[i] has just received.
				ops[i].apply(w, true);
				created.add(ops[i].getIndex());
				if (transformations[i] != null)
					transformations[i].apply(w);
				if (visuals[i] != null)
					visuals[i].apply(w);
				if (customParams[i] != null) {
					Customizable c = (Customizable) w.getObject(ops[i].getIndex());
					for (int j = 0; j < customParams[i].length; j++) {
						// As in loading a map: a NullTuple or null value is not assigned.
						Object v = customValues[i][j];
						if (v != null && !(v instanceof NullTuple))
							c.setParameterValue(customParams[i][j], v);
					}
					// Told once after all parameters, even when every value was skipped.
					c.transformationChanged(Placeable.CHANGE_CUSTOM_PARAMETER);
				}
			}
			w.setSelectedIndices(created, false, false);
		}

		@Override
		public String toString() {
			return Arrays.stream(ops).map(Object::toString).collect(Collectors.joining(", "));
		}
	}

	/**
	 * Removes the object that a ConstructorInvoker created.
	 */
	public static class InverseConstructorInvoker extends Operation {
		private final ConstructorInvoker op;

		public InverseConstructorInvoker(ConstructorInvoker op) {
			this.op = op;
		}

		@Override
		public void apply(WorldEditor w) throws OperationFailedException {
			ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> objects = new ArrayList<Triplet<Placeable, Constructor<?>, Object[]>>();
			// Uses the creator's index from its latest apply, so after a redo the new instance is
			// removed, not the first one.
			objects.add(w.getSelectableObjects().get(op.getIndex()));
			destroy(w, objects);
		}

		@Override
		public String toString() {
			return "remove " + op.constructor.getDeclaringClass().getSimpleName();
		}
	}

	/**
	 * Removes the objects that a MultiConstructorInvoker created, the last one first.
	 */
	public static class InverseMultiConstructorInvoker extends Operation {
		private final InverseConstructorInvoker[] ops;

		public InverseMultiConstructorInvoker(InverseConstructorInvoker op) {
			this(new InverseConstructorInvoker[] {op});
		}

		public InverseMultiConstructorInvoker(InverseConstructorInvoker[] ops) {
			this.ops = ops;
		}

		@Override
		public void apply(WorldEditor w) throws OperationFailedException {
			// The objects leave the list in the reverse of the order they entered it.
			for (int i = ops.length - 1; i >= 0; i--)
				ops[i].apply(w);
		}

		@Override
		public String toString() {
			return Arrays.stream(ops).map(Object::toString).collect(Collectors.joining(", "));
		}
	}

	/**
	 * Destroys objects by index. What a Reviver needs to bring them back is kept from the last
	 * apply: the objects, their indices and groups, and the links of every object that they are
	 * part of.
	 */
	public static class Destroyer extends Operation {
		private final Integer[] selected;
		private ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> objects;
		private int[] indices;
		private String[] groups;
		private LinkOperation.LinkData[] links;

		public Destroyer(Integer[] selected) {
			this.selected = selected;
		}

		@Override
		public void apply(WorldEditor w) throws OperationFailedException {
			ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> all = w.getSelectableObjects();
			objects = new ArrayList<Triplet<Placeable, Constructor<?>, Object[]>>();
			// Keyed by identity, so objects that equals would treat as alike are still told apart.
			IdentityHashMap<Placeable, Boolean> doomed = new IdentityHashMap<Placeable, Boolean>();
			for (Integer i : selected) {
				objects.add(all.get(i));
				doomed.put(all.get(i).a, Boolean.TRUE);
			}
			// Destruction breaks the links to the destroyed objects, so the links of these objects
			// and of all objects linking to them are recorded first.
			ArrayList<LinkOperation.LinkData> linkList = new ArrayList<LinkOperation.LinkData>();
			for (int i = 0; i < all.size(); i++) {
				if (all.get(i).a instanceof Linkable) {
					Linkable l = (Linkable) all.get(i).a;
					boolean involved = doomed.containsKey(l);
					for (Linkable other : l.getLinks())
						involved |= doomed.containsKey(other);
					// Recorded with its current index i, before destruction changes the list.
					if (involved)
						linkList.add(new LinkOperation.LinkData(w, i, l));
				}
			}
			links = linkList.toArray(new LinkOperation.LinkData[linkList.size()]);
			Pair<int[], String[]> removed = destroy(w, objects);
			indices = removed.a;
			groups = removed.b;
		}

		/**
		 * The names of the objects of the last apply, or their indices before one.
		 */
		String names() {
			// objects is null until the first apply, so until then the indices given to the
			// constructor are shown.
			return objects == null ? objects(Arrays.stream(selected).mapToInt(i -> i))
					: objects.stream().map(t -> t.a.getName()).collect(Collectors.joining(", "));
		}

		@Override
		public String toString() {
			return "delete " + names();
		}
	}

	/**
	 * Brings back the objects of a Destroyer at their indices, in their groups and with their
	 * links.
	 */
	public static class Reviver extends Operation {
		private final Destroyer destroyer;

		public Reviver(Destroyer destroyer) {
			this.destroyer = destroyer;
		}

		@Override
		public void apply(WorldEditor w) throws OperationFailedException {
			// Needs a Destroyer that has been applied, since its lists come from that apply. The
			// objects are revived before the editor takes them back, the reverse of destroy.
			for (Triplet<Placeable, Constructor<?>, Object[]> t : destroyer.objects)
				t.a.revive();
			// The links go back with the objects, both for the revived objects and for those that
			// linked to them.
			w.objectsRevived(destroyer.objects, destroyer.indices, destroyer.groups, destroyer.links);
		}

		@Override
		public String toString() {
			return "restore " + destroyer.names();
		}
	}

	/**
	 * Sets the position, rotation, scale and metadata of objects, as recorded in their
	 * TransformationData.
	 */
	public static class Transformation extends Operation {
		private final TransformationData[] data;
		private final byte mask;

		/**
		 * Records the current state of the objects.
		 * 
		 * @param selected
		 *            The object indices, in the order of objects
		 * @param mask
		 *            The Placeable.CHANGE_* bits to record and apply
		 */
		public Transformation(Integer[] selected, Placeable[] objects, byte mask) {
			this.mask = mask;
			// selected and objects are parallel; selected must be at least as long as objects.
			data = new TransformationData[objects.length];
			for (int i = 0; i < objects.length; i++)
				data[i] = new TransformationData(selected[i], objects[i], mask, false);
		}

		public byte getMask() {
			return mask;
		}

		/**
		 * @return The recorded state of the i-th object given to the constructor
		 */
		public TransformationData getTransformationData(int i) {
			return data[i];
		}

		@Override
		public void apply(WorldEditor w) {
			for (TransformationData d : data)
				d.apply(w);
		}

		@Override
		public String toString() {
			return "transform " + objects(Arrays.stream(data).mapToInt(d -> d.objectIndex));
		}

		/**
		 * The spatial state and metadata of one object. The mask says what is recorded and
		 * applied: position (CHANGE_POSITION), the axes of a FreeRotateable and the angle of a
		 * FixedRotateable (CHANGE_ROTATION), the scale of a Scaleable (CHANGE_SCALE), and the name
		 * with the other metadata fields (CHANGE_METADATA).
		 */
		public static class TransformationData extends Operation {
			/**
			 * Kryo writes and reads these public fields through the private no-argument
			 * constructor. Adding, removing or renaming one changes what map files hold, which is
			 * why the older records TDO and VDO have classes of their own.
			 */
			public int objectIndex;
			public byte mask;
			public V3D pos;
			public V3D x, y, z;
			public double rotation;
			public float xScale, yScale, zScale;
			public String name;
			public int depth;
			public boolean visible;
			public MotionAxis motionAxis;
			public Obstruction obstruction;
			public double friction;
			public double slack;
			/**
			 * Leaves the object's name as it is when applied; not stored in map files.
			 */
			public transient boolean skipApplyingName;

			private TransformationData() {
			}

			public TransformationData(int objectIndex, Placeable p, byte mask, boolean skipApplyingName) {
				this.objectIndex = objectIndex;
				this.mask = mask;
				this.skipApplyingName = skipApplyingName;
				// An object without a position records null, and apply then keeps its position.
				if ((mask & Placeable.CHANGE_POSITION) != 0 && p.getPosition() != null)
					pos = p.getPosition().clone();
				if ((mask & Placeable.CHANGE_ROTATION) != 0) {
					if (p instanceof FreeRotateable) {
						x = ((FreeRotateable) p).getXVector().clone();
						y = ((FreeRotateable) p).getYVector().clone();
						z = ((FreeRotateable) p).getZVector().clone();
					}
					// Not else-if: an object of both kinds has both recorded.
					if (p instanceof FixedRotateable)
						rotation = ((FixedRotateable) p).getRotation();
				}
				if ((mask & Placeable.CHANGE_SCALE) != 0 && p instanceof Scaleable) {
					xScale = ((Scaleable) p).getXScale();
					yScale = ((Scaleable) p).getYScale();
					zScale = ((Scaleable) p).getZScale();
				}
				if ((mask & Placeable.CHANGE_METADATA) != 0) {
					name = p.getName();
					// Each field is filled only for an object of that kind and otherwise keeps its
					// default (0, false or null).
					if (p instanceof Placeable.DepthPlaceable)
						depth = p.getDepth();
					if (p instanceof Placeable.Hideable)
						visible = p.isVisible();
					if (p instanceof AABB.MovableAABB)
						motionAxis = ((AABB.MovableAABB) p).getMotionAxis();
					if (p instanceof RegisteredTerrain.UnobstructiveTerrain)
						obstruction = ((RegisteredTerrain.UnobstructiveTerrain) p).getObstruction();
					if (p instanceof RegisteredTerrain.FrictionTerrain)
						friction = ((RegisteredTerrain.FrictionTerrain) p).getFriction();
					if (p instanceof CaveLinkable.SlackedCaveLinkable)
						slack = ((CaveLinkable.SlackedCaveLinkable) p).getSlack();
				}
			}

			/**
			 * Converts the record of map files before version 2.
			 */
			public TransformationData(TDO old) {
				objectIndex = old.objectIndex;
				mask = old.mask;
				// The old record's vectors are taken over, not copied. Fields it did not have
				// (depth, visible, motionAxis, obstruction, friction, slack) keep their defaults.
				pos = old.pos;
				x = old.x;
				y = old.y;
				z = old.z;
				rotation = old.rotation;
				xScale = old.xScale;
				yScale = old.yScale;
				zScale = old.zScale;
				name = old.name;
			}

			/**
			 * Moves the record to another object index, for a map merged behind existing objects.
			 */
			public void offset(int offset) {
				// A record for index 2 in a map merged behind 10 objects becomes index 12.
				objectIndex += offset;
			}

			@Override
			public void apply(WorldEditor w) {
				Placeable p = w.getObject(objectIndex);
				if ((mask & Placeable.CHANGE_POSITION) != 0 && pos != null)
					p.setPosition(pos);
				if ((mask & Placeable.CHANGE_ROTATION) != 0) {
					// x alone is tested, since x, y and z are recorded together. The values are
					// copied into the object's own axis vectors, which stay the same instances.
					if (p instanceof FreeRotateable && x != null) {
						((FreeRotateable) p).getXVector().set(x);
						((FreeRotateable) p).getYVector().set(y);
						((FreeRotateable) p).getZVector().set(z);
					}
					if (p instanceof FixedRotateable)
						((FixedRotateable) p).setRotation(rotation);
				}
				if ((mask & Placeable.CHANGE_SCALE) != 0 && p instanceof Scaleable)
					((Scaleable) p).setScale(xScale, yScale, zScale);
				if ((mask & Placeable.CHANGE_METADATA) != 0) {
					// With skipApplyingName the object keeps the name it has, such as the unique
					// one given when it was created.
					if (!skipApplyingName)
						p.setName(name);
					if (p instanceof Placeable.DepthPlaceable)
						((Placeable.DepthPlaceable) p).setDepth(depth);
					if (p instanceof Placeable.Hideable)
						((Placeable.Hideable) p).setVisible(visible);
					// A null motionAxis or obstruction, as in records converted from before
					// version 2, leaves the current value.
					if (p instanceof AABB.MovableAABB && motionAxis != null)
						((AABB.MovableAABB) p).setMotionAxis(motionAxis);
					if (p instanceof RegisteredTerrain.UnobstructiveTerrain && obstruction != null)
						((RegisteredTerrain.UnobstructiveTerrain) p).setObstruction(obstruction);
					if (p instanceof RegisteredTerrain.FrictionTerrain)
						((RegisteredTerrain.FrictionTerrain) p).setFriction(friction);
					if (p instanceof CaveLinkable.SlackedCaveLinkable)
						((CaveLinkable.SlackedCaveLinkable) p).setSlack(slack);
				}
				// Notified with the whole mask, including bits that had nothing to set on this
				// object.
				changed(w, p, mask);
			}

			@Override
			public String toString() {
				return "TransformationData[" + objectIndex + ", " + name + "]";
			}
		}

		/**
		 * The transformation record of map files before version 2: position, rotation, scale and
		 * name.
		 */
		public static class TDO {
			public int objectIndex;
			public byte mask;
			public V3D pos;
			public V3D x, y, z;
			public double rotation;
			public float xScale, yScale, zScale;
			public String name;

			private TDO() {
			}
		}
	}

	/**
	 * Sets the textures, colour and models of objects, as recorded in their VisualData.
	 */
	public static class VisualOperation extends Operation {
		private final VisualData[] data;

		/**
		 * Records the current visuals of the objects.
		 * 
		 * @param selected
		 *            The object indices, in the order of objects
		 */
		public VisualOperation(Integer[] selected, Placeable[] objects) {
			data = new VisualData[objects.length];
			for (int i = 0; i < objects.length; i++)
				data[i] = new VisualData(selected[i], objects[i]);
		}

		@Override
		public void apply(WorldEditor w) {
			for (VisualData d : data)
				d.apply(w);
		}

		@Override
		public String toString() {
			return "change the look of " + objects(Arrays.stream(data).mapToInt(d -> d.objectIndex));
		}

		/**
		 * The visuals of one object (Placeable.VisualDataUser): per texture slot the texture, the
		 * subimage and, where the object supports them, image speed, offset, repeat and
		 * proportional repeat; the colour of a Colorable; per model slot the model and MTL file of
		 * a ModelExchangeable. What an object does not support stays null.
		 */
		public static class VisualData extends Operation {
			public int objectIndex;
			/**
			 * Texture addresses (GFX.texAddress, or the texture's name if it has none)
			 */
			public String[] textures;
			public int[] subImages;
			public float[] imageSpeeds;
			public float[] hOffsets, vOffsets;
			public float[] hRepeats, vRepeats;
			public boolean[] proportionalRepeats;
			public float[] color;
			public String[] modelOverrides;
			public String[] mtllibOverrides;

			private VisualData() {
			}

			public VisualData(int objectIndex, Placeable p) {
				this.objectIndex = objectIndex;
				if (p instanceof Texturable) {
					Texturable t = (Texturable) p;
					int n = t.getNumTextureSlots();
					textures = new String[n];
					subImages = new int[n];
					for (int i = 0; i < n; i++) {
						Tex tex = t.getTexture(i);
						// A texture without an address is stored by its name, and apply looks
						// either one up through GFX.tex. An empty slot stays null.
						textures[i] = tex == null ? null : GFX.texAddress(tex) != null ? GFX.texAddress(tex) : tex.name;
						subImages[i] = t.getSubImage(i);
					}
					if (p instanceof Texturable.TextureAnimatable) {
						imageSpeeds = new float[n];
						for (int i = 0; i < n; i++)
							imageSpeeds[i] = ((Texturable.TextureAnimatable) p).getImageSpeed(i);
					}
					if (p instanceof Texturable.TextureOffsettable) {
						hOffsets = new float[n];
						vOffsets = new float[n];
						for (int i = 0; i < n; i++) {
							hOffsets[i] = ((Texturable.TextureOffsettable) p).getHOffset(i);
							vOffsets[i] = ((Texturable.TextureOffsettable) p).getVOffset(i);
						}
					}
					if (p instanceof Texturable.TextureRepeatable) {
						hRepeats = new float[n];
						vRepeats = new float[n];
						for (int i = 0; i < n; i++) {
							hRepeats[i] = ((Texturable.TextureRepeatable) p).getHRepeat(i);
							vRepeats[i] = ((Texturable.TextureRepeatable) p).getVRepeat(i);
						}
					}
					if (p instanceof Texturable.ProportionalRepeatable) {
						proportionalRepeats = new boolean[n];
						for (int i = 0; i < n; i++)
							proportionalRepeats[i] = ((Texturable.ProportionalRepeatable) p).isProportionalRepeatEnabled(i);
					}
				}
				// Copied, so later changes to the object's colour do not alter the record.
				if (p instanceof Colorable && ((Colorable) p).getColor() != null)
					color = ((Colorable) p).getColor().clone();
				if (p instanceof ModelExchangeable) {
					ModelExchangeable m = (ModelExchangeable) p;
					int n = m.getNumModelSlots();
					modelOverrides = new String[n];
					mtllibOverrides = new String[n];
					for (int i = 0; i < n; i++) {
						modelOverrides[i] = m.getModelName(i);
						mtllibOverrides[i] = m.getMTL(i);
					}
				}
			}

			/**
			 * Converts the record of map files before version 3, which had no MTL files.
			 */
			public VisualData(VDO old) {
				// Image speed, offset, repeat, proportional repeat and MTL fields stay null, so
				// apply leaves those settings as they are.
				objectIndex = old.objectIndex;
				textures = old.textures;
				subImages = old.subImages;
				color = old.color;
				modelOverrides = old.modelOverrides;
			}

			/**
			 * Moves the record to another object index, for a map merged behind existing objects.
			 */
			public void offset(int offset) {
				objectIndex += offset;
			}

			@Override
			public void apply(WorldEditor w) {
				Placeable p = w.getObject(objectIndex);
				if (p instanceof Texturable && textures != null) {
					Texturable t = (Texturable) p;
					// Only the slots both have are set: 3 recorded textures on an object with 2
					// slots set slots 0 and 1.
					int n = Math.min(textures.length, t.getNumTextureSlots());
					for (int i = 0; i < n; i++) {
						Tex tex = textures[i] == null ? null : GFX.tex(textures[i]);
						// A texture that can no longer be found leaves the slot as it is.
						if (tex != null || textures[i] == null)
							t.setTexture(i, tex, subImages[i]);
						// These per-slot settings are applied even when the texture was not found.
						if (imageSpeeds != null && p instanceof Texturable.TextureAnimatable)
							((Texturable.TextureAnimatable) p).setImageSpeed(i, imageSpeeds[i]);
						if (hOffsets != null && p instanceof Texturable.TextureOffsettable)
							((Texturable.TextureOffsettable) p).setOffset(i, hOffsets[i], vOffsets[i]);
						if (hRepeats != null && p instanceof Texturable.TextureRepeatable)
							((Texturable.TextureRepeatable) p).setRepeat(i, hRepeats[i], vRepeats[i]);
						if (proportionalRepeats != null && p instanceof Texturable.ProportionalRepeatable)
							((Texturable.ProportionalRepeatable) p).setProportionalRepeat(i, proportionalRepeats[i]);
					}
				}
				// A copy, so the record keeps its values whatever the object does with the array
				// it gets.
				if (p instanceof Colorable && color != null)
					((Colorable) p).setColor(color.clone());
				if (p instanceof ModelExchangeable && modelOverrides != null) {
					ModelExchangeable m = (ModelExchangeable) p;
					int n = Math.min(modelOverrides.length, m.getNumModelSlots());
					for (int i = 0; i < n; i++) {
						// Records converted from before version 3 have no MTL files, so the
						// object's current one is used.
						String mtl = mtllibOverrides == null ? m.getMTL(i) : mtllibOverrides[i];
						// Models are loaded from files, so only a slot that differs is set.
						if (!Objects.equals(modelOverrides[i], m.getModelName(i)) || !Objects.equals(mtl, m.getMTL(i)))
							m.setModel(i, modelOverrides[i], mtl);
					}
				}
				changed(w, p, Placeable.CHANGE_OTHER_VISUAL_PARAMETER);
			}

			@Override
			public String toString() {
				return "VisualData[" + objectIndex + "]";
			}
		}

		/**
		 * The visual record of map files before version 3: textures, subimages, colour and models.
		 */
		public static class VDO {
			public int objectIndex;
			public String[] textures;
			public int[] subImages;
			public float[] color;
			public String[] modelOverrides;

			private VDO() {
			}
		}
	}

	/**
	 * Sets the links of Linkable objects, as recorded in their LinkData.
	 */
	public static class LinkOperation extends Operation {
		private final LinkData[] data;

		public LinkOperation(LinkData[] data) {
			this.data = data;
		}

		/**
		 * Records the current links of a and b.
		 */
		public LinkOperation(Linkable a, Linkable b) {
			this(new LinkData[] {new LinkData(a), new LinkData(b)});
		}

		@Override
		public void apply(WorldEditor w) {
			for (LinkData d : data)
				d.apply(w);
		}

		@Override
		public String toString() {
			return "set the links of " + objects(Arrays.stream(data).mapToInt(d -> d.objectIndex));
		}

		/**
		 * The links of one Linkable object, as indices in the editor's object list. Links to
		 * objects that are not in the list are not recorded.
		 */
		public static class LinkData extends Operation {
			public int objectIndex;
			public int[] links;

			private LinkData() {
			}

			public LinkData(Linkable l) {
				this(WorldEditor.me, WorldEditor.me.indexOf(l), l);
			}

			LinkData(WorldEditor w, int objectIndex, Linkable l) {
				this.objectIndex = objectIndex;
				Linkable[] current = l.getLinks();
				int[] found = new int[current.length];
				int n = 0;
				for (Linkable other : current) {
					int index = w.indexOf(other);
					if (index != -1)
						found[n++] = index;
				}
				// Links to objects outside the list are dropped, so the array can be shorter than
				// getLinks. For example, linked objects at 4, outside the list, and 7 give [4, 7].
				links = Arrays.copyOf(found, n);
			}

			/**
			 * Moves the record to other object indices, for a map merged behind existing objects.
			 */
			public void offset(int offset) {
				// Both ends move: [4, 7] for index 1, merged behind 10 objects, becomes [14, 17]
				// for index 11.
				objectIndex += offset;
				for (int i = 0; i < links.length; i++)
					links[i] += offset;
			}

			@Override
			public void apply(WorldEditor w) {
				Linkable l = (Linkable) w.getObject(objectIndex);
				Linkable[] linked = new Linkable[links.length];
				for (int i = 0; i < links.length; i++)
					linked[i] = (Linkable) w.getObject(links[i]);
				// The recorded set replaces the current links as a whole.
				l.setLinks(linked);
				changed(w, l, Placeable.CHANGE_LINKED_OBJECTS);
			}

			@Override
			public String toString() {
				return "LinkData[" + objectIndex + " -> " + Arrays.toString(links) + "]";
			}
		}
	}

	/**
	 * Sets which object group each object is in.
	 */
	public static class GroupMembershipOperation extends Operation {
		private final Map<Integer, String> memberships;

		/**
		 * @param memberships
		 *            Object index to group name; objects of the root group have no entry
		 */
		public GroupMembershipOperation(Map<Integer, String> memberships) {
			this.memberships = memberships;
		}

		@Override
		public void apply(WorldEditor w) {
			TreeMap<Integer, String> current = w.getMapSettings().objectGroupRoot.getObjectMemberships();
			// Replaces rather than merges, so an object with no entry returns to the root group.
			// The map given to the constructor is kept as it is, so changing it later changes what
			// this operation sets.
			current.clear();
			current.putAll(memberships);
		}

		@Override
		public String toString() {
			return "set which group each object is in";
		}
	}

	/**
	 * Replaces the object group hierarchy, with its memberships, by a copy of another one.
	 */
	public static class GroupHierarchyOperation extends Operation {
		private final ObjectGroup root;

		/**
		 * @param root
		 *            The root of a hierarchy with its own maps (ObjectGroup.clone(true)); it is
		 *            copied, not taken over, so the operation can be applied again
		 */
		public GroupHierarchyOperation(ObjectGroup root) {
			this.root = root;
		}

		@Override
		public void apply(WorldEditor w) {
			w.getMapSettings().objectGroupRoot.transplant(root, true);
			w.objectGroupHierarchyChanged();
		}

		@Override
		public String toString() {
			return "change the object groups";
		}
	}

	/**
	 * Sets one parameter of a Customizable object.
	 */
	public static class CustomOperation extends Operation {
		private final int objectIndex;
		/**
		 * The object itself, if it is not in the editor's object list
		 */
		private final Customizable target;
		private final Enum<?> param;
		private final Object value;

		public CustomOperation(Customizable target, Enum<?> param, Object value) {
			int index = WorldEditor.me.indexOf(target);
			// Only an object found at its index as the very same instance is referred to by index,
			// which still finds it after undo and redo create a new instance there. Any other
			// object is held directly.
			if (index != -1 && WorldEditor.me.getObject(index) == target) {
				this.objectIndex = index;
				this.target = null;
			} else {
				this.objectIndex = -1;
				this.target = target;
			}
			this.param = param;
			this.value = value;
		}

		/**
		 * Records the current value of the parameter.
		 */
		public CustomOperation(Customizable target, Enum<?> param) {
			this(target, param, target.getParameterValue(param));
		}

		@Override
		public void apply(WorldEditor w) throws OperationFailedException {
			Customizable c = target != null ? target : (Customizable) w.getObject(objectIndex);
			c.setParameterValue(param, value);
			changed(w, c, Placeable.CHANGE_CUSTOM_PARAMETER);
		}

		@Override
		public String toString() {
			return "set " + param + " of " + (target != null ? target.getName() : objects(IntStream.of(objectIndex))) + " to " + value;
		}
	}
}
