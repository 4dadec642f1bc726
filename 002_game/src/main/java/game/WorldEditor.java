package game;

import audio.Audio;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;
import com.esotericsoftware.kryo.util.MapReferenceResolver;
import com.jogamp.opengl.GL2;
import game.environment.HeightMap;
import game.environment.SkyBox;
import game.environment.VolLimitedVCylinderBase;
import game.environment.VolZPlane;
import game.environment.World;
import game.esoteric.Checkpoint;
import game.particles.Particle;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.HPRF;
import graphics.Mtllib;
import graphics.VertexF;

import gui.EditorUI;
import gui.objectParamEditors.ModelExchangeableEditor;
import io.IOH;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.WeakHashMap;
import javax.swing.SwingUtilities;
import main.GameStateManager;
import main.Main;
import main.Scene;

import mechanics.AltEnumSerializer;
import mechanics.AltFieldSerializer;
import mechanics.AltMapSerializer;
import mechanics.AttackTarget;
import mechanics.BitField;
import mechanics.CaveLinkable;
import mechanics.CompatibleEnumSerializer;
import mechanics.CompatibleOwgEnumSerializer;
import mechanics.MapData;
import mechanics.MotionAxis;
import mechanics.MouseFading;
import mechanics.ObjRefreshServer;
import mechanics.Octree;
import mechanics.OwgEnumSerializer;
import mechanics.RegisteredTerrain;
import mechanics.SectionMask;
import mechanics.editor.Customizable;
import mechanics.editor.EditorListener;
import mechanics.editor.FixedRotateable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.MapLocalEditorSettings;
import mechanics.editor.ModelExchangeable;
import mechanics.editor.ObjectGroup;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.SectionAnalysisAABB;
import mechanics.editor.StartResettable;
import mechanics.editor.StateInfo;
import mechanics.editor.WorldEditorSettings;
import util.Asserter;
import util.Calc;
import util.IOrderHashSet;
import util.MutableInteger;
import util.NullTuple;
import util.OwgEnum;
import util.Pair;
import util.Property;
import util.PropertyListener;
import util.PropertyModifier;
import util.TranslatingClassResolver;
import util.Triplet;
import util.V3D;

/**
 * Extends Entity and sets isPermanent in its constructor; the static field me points at the latest
 * instance, and static members such as saveMap, loadMap and spawnMap act on that instance rather
 * than on a parameter.
 */
public class WorldEditor extends Entity {

	/**
	 * Chooses the centre for rotation and scale: INDIVIDUAL_ORIGINS turns or scales each object
	 * about its own position, the other modes share the point stored in pivot. getPivotObject and
	 * doUserTransformations treat FIRST_SELECTED as the first selected index and every other mode
	 * as the last one, while setPivot averages the selected positions for both MEAN and
	 * INDIVIDUAL_ORIGINS.
	 */
	public enum Pivot {
		INDIVIDUAL_ORIGINS, MEAN, FIRST_SELECTED, LAST_SELECTED;
	}
	/**
	 * Same text that step looks for in Main.args; when present, the Tab, Escape and close checks
	 * can toggle editing without holding F2.
	 */
	public static final String EDITOR_ENABLED_ARG = "editorEnabled";

    /**
     * Kept in currentTransformation; endCurrentTransformation dispatches on it to commit or
     * cancel, and several key handlers in step behave differently depending on which value is
     * active.
     */
    public enum Trans
    {
        /** No active transformation */
        NONE,
        /** Initial placement of new entity */
        INITIAL_PLACEMENT,
        /** Translation of existing set */
        TRANSLATION,
        /** Rotation of existing set */
        ROTATION,
        /** Scale of existing set */
        SCALE,
        /** Box/circle select */
        BOXSELECT,
        /** Link/Unlink pivot objct and highlighted object. */
        LINK,
        /** Editing object metadata */
        METADATA,
    }
	/**
	 * The ordinal layout matters: step turns X, Y, Z and LOCAL_X to LOCAL_Z into their
	 * perpendicular planes by adding YZ.i() - X.i(), which is 6, so X (1) maps to YZ (7), Y (2) to
	 * XZ (8), Z (3) to XY (9) and LOCAL_X (4) to LOCAL_YZ (10). Reordering the constants breaks
	 * that key handling.
	 */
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
		 * Cached copy of values(), so get does not clone the array on each call.
		 */
		static Axes[] values;
		static {
			values = values();
		}
		/**
		 * Looks a constant up by ordinal; an index outside 0 to 12 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		static Axes get(int i) {
			return values[i];
		}
		/**
		 * Ordinal, used together with get for the plane arithmetic in step.
		 */
		int i() {
			return ordinal();
		}
	}

	/**
	 * HashMap to stash refactored class names. e.g., if a class is renamed from foo.bar to whee.bleh, or moved to a different directory, foo.bar -> whee.bleh
	 */
	public static final HashMap<String, Class<?>> refactorings = new HashMap<>();
	static {
		// Old binary class names mapped to current classes; getKryo loads every entry into its
		// TranslatingClassResolver, so map files written under the old names still deserialize. An
		// entry has to be present before getKryo is called to affect that Kryo.
		refactorings.put("game.RedBlob", Blob.class);
		refactorings.put("game.environment.VolLimitedVCylinder$Faces", VolLimitedVCylinderBase.Faces.class);
		refactorings.put("game.environment.VolLimitedVCylinder$Parameters", VolLimitedVCylinderBase.Parameters.class);
		refactorings.put("game.RecordedMotion", RecordedMotion.RecordedMotionData.class);
	}
	/**
	 * Builds a fresh Kryo per call. saveMap passes true for all three flags; loadMap derives them
	 * from the file version (compatible fields from 4, compatible enum serializers from 5, the
	 * custom map serializer from 8), so a file is read with the serializers it was written with.
	 */
	public static Kryo getKryo(boolean useCompatibleSerializer, boolean useCompatibleEnumSerializers, boolean useCustomMapSerializer) {
		// The resolver is rebuilt from refactorings on each call rather than shared.
		TranslatingClassResolver customResolver = new TranslatingClassResolver();
		for(Map.Entry<String, Class<?>> e : refactorings.entrySet()) {
			customResolver.addTranslation(e.getKey(), e.getValue());
		}
		// MapReferenceResolver lets Kryo write a repeated or cyclic object once and refer back to
		// it later. newInstance is overridden so types without a no-args constructor produce a
		// placeholder or null instead of aborting the read.
		Kryo kryo = new Kryo(customResolver, new MapReferenceResolver()) {
			@Override
			public <T> T newInstance(Class<T> type) {
				// check for a no-args constructor; otherwise fall back to placeholders for known types
				try {
					// getDeclaredConstructor throws NoSuchMethodException when there is no no-args
					// constructor, which moves control into the catch block below.
					if(type.getDeclaredConstructor() == null) {
						throw new NoSuchMethodException();
					}
					return super.newInstance(type);
				} catch(NoSuchMethodException e) {
					// Heap NIO buffers are matched by simple name and replaced with an empty
					// buffer of capacity 0, so the owning field deserializes as a valid but empty
					// buffer.
					if(type.getSimpleName().equals("HeapIntBuffer")) {
						System.err.println("Error: please do not use HeapIntBuffer objects in serialization");
						return (T)IntBuffer.allocate(0);
					}
					if(type.getSimpleName().equals("HeapByteBuffer")) {
						System.err.println("Error: please do not use HeapByteBuffer objects in serialization");
						return (T)ByteBuffer.allocate(0);
					}
					if(type.getSimpleName().equals("HeapFloatBuffer")) {
						System.err.println("Error: please do not use HeapFloatBuffer objects in serialization");
						return (T)FloatBuffer.allocate(0);
					}
					if(type.getSimpleName().equals("HeapShortBuffer")) {
						System.err.println("Error: please do not use HeapShortBuffer objects in serialization");
						return (T)ShortBuffer.allocate(0);
					}
					// An HPRF subtype is replaced by a minimal placeholder holding one vertex
					// built from a zeroed float[3] and the single index 0, finished with end()
					// before it is returned.
					if(HPRF.class.isAssignableFrom(type)) {
						System.err.println("Error: please do not use HPRF objects in serialization");
						HPRF dummy = GFX.genHPRF(GL2.GL_STATIC_DRAW, 0, false, false, false, false, false, "dummy");
						dummy.addVertex(new VertexF(new float[3], null, null, null, null));
						dummy.addIndex(0);
						dummy.end();
						return (T) dummy;
					}
					// Any other type falls through to return null after this message, leaving the
					// field being read as null.
					System.err.println("Error: " + type.getSimpleName() + " has no no-args constructor, failing gracelessly");
				}
				return null;
			}
		};
		// CompatibleFieldSerializer writes field names along with the data, so fields can be added
		// or removed between writing and reading; AltFieldSerializer serves files older than
		// version 4.
		if(useCompatibleSerializer) {
			kryo.setDefaultSerializer(CompatibleFieldSerializer.class);
		} else {
			kryo.setDefaultSerializer(AltFieldSerializer.class);
		}
		// Classes are resolved through Main.modClassLoader, so types loaded by that loader can be
		// named in a file.
		kryo.setClassLoader(Main.modClassLoader);
		// Enum and OwgEnum values get the compatible serializers for files of version 5 and later,
		// and the plain ones for older files.
		if(useCompatibleEnumSerializers) {
			kryo.addDefaultSerializer(Enum.class, CompatibleEnumSerializer.class);
			kryo.addDefaultSerializer(OwgEnum.class, CompatibleOwgEnumSerializer.class);
		} else {
			kryo.addDefaultSerializer(Enum.class, AltEnumSerializer.class);
			kryo.addDefaultSerializer(OwgEnum.class, OwgEnumSerializer.class);
		}
		// Applies to Map fields from version 8 on; older files read maps with Kryo's built-in
		// handling.
		if(useCustomMapSerializer) {
			kryo.addDefaultSerializer(Map.class, AltMapSerializer.class);
		}

		// serialize V3D as its three components
		kryo.register(V3D.class, new Serializer<V3D>() {

			// Reads x, y and z as doubles in the same order write emits them.
			@Override
			public V3D read(Kryo kryo, Input inp, Class<V3D> type) {
				try {
					// Checks the remaining byte count first and returns null when fewer than 12
					// bytes are left; an IOException from available() is printed and reading
					// continues.
					if(inp.available() < 12) {
						System.err.println("Buffer underflow: " + inp.available() + ", needed 12");
						return null;
					}
				} catch(IOException e) {
					e.printStackTrace();
				}
				V3D result = new V3D(inp.readDouble(), inp.readDouble(), inp.readDouble());
				// reset components that are not finite or very large
				if(Double.isNaN(result.p[0]) || Double.isInfinite(result.p[0]) || Math.abs(result.p[0]) >= (1 << 24)) {
					// The limit is 1 << 24 = 16,777,216: an x of 2.0e7 becomes 0 with a warning,
					// while 1.6e7 is kept.
					result.p[0] = 0;
					System.err.println("Warning: Very large vector in file, setting x to 0");
				}
				if(Double.isNaN(result.p[1]) || Double.isInfinite(result.p[1]) || Math.abs(result.p[1]) >= (1 << 24)) {
					result.p[1] = 0;
					System.err.println("Warning: Very large vector in file, setting y to 0");
				}
				if(Double.isNaN(result.p[2]) || Double.isInfinite(result.p[2]) || Math.abs(result.p[2]) >= (1 << 24)) {
					result.p[2] = 0;
					System.err.println("Warning: Very large vector in file, setting z to 0");
				}
				return result;
			}

			@Override
			public void write(Kryo arg0, Output outp, V3D arg2) {
				// Writes 24 bytes; the x, y, z order must stay in step with read.
				outp.writeDouble(arg2.p[0]);
				outp.writeDouble(arg2.p[1]);
				outp.writeDouble(arg2.p[2]);
			}
		});
		// HPRF objects are not serialized: nothing is written and null is read
		kryo.register(HPRF.class, new Serializer<HPRF>() {
			@Override
			public HPRF read(Kryo arg0, Input arg1, Class<HPRF> arg2) {
				return null;
			}

			@Override
			public void write(Kryo arg0, Output arg1, HPRF arg2) {}
		});
		return kryo;
	}
	/**
	 * Screen-space membership test built by endCurrentTransformation for box and circle selection;
	 * x and y are window coordinates of a projected object.
	 */
	private interface Condition2D {
		public boolean test(double x, double y);
	}

	/**
	 * Created and started each time editing is enabled and stopped when it is disabled;
	 * toggleEditingEnabled joins the previous server before replacing it.
	 */
	private ObjRefreshServer objRefreshServer = null;

	/**
	 * Work handed to the step loop. Access goes through the synchronized enqueueRunnable and
	 * dequeueRunnable; step drains it while editing is enabled, and disabling editing clears it.
	 */
	private final Queue<Runnable> eventQueue = new LinkedList<Runnable>();

	/**
	 * Access is synchronized on the set itself, and getEditorListeners hands out array copies so
	 * callbacks can add or remove listeners while others are notified.
	 */
	private final IOrderHashSet<EditorListener> listeners = new IOrderHashSet<EditorListener>();
	/**
	 * Capacity of the five parallel undo arrays. Slot i holds the selection stored before
	 * operation i, its inverse, its forward op, its message and a step counter; when
	 * undoListPosition reaches 128, execute shifts all five left by one and drops the oldest
	 * entry.
	 */
	protected final int MAX_UNDO_LIST_SIZE = 128;
	/**
	 * stateList[undoListPosition + 1] is cleared when a new operation is recorded, and redo checks
	 * that slot before it replays anything.
	 */
	protected StateInfo[] stateList = new StateInfo[MAX_UNDO_LIST_SIZE];
	protected Operation[] undoList = new Operation[MAX_UNDO_LIST_SIZE];
	protected Operation[] redoList = new Operation[MAX_UNDO_LIST_SIZE];
	/**
	 * Consecutive entries recorded with appendLastOperation share one MutableInteger, so undo and
	 * redo treat them as a single step.
	 */
	protected MutableInteger[] undoCountList = new MutableInteger[MAX_UNDO_LIST_SIZE];
	protected String[] undoStringList = new String[MAX_UNDO_LIST_SIZE];
	/**
	 * points at next blank undo slot
	 */
	protected int undoListPosition = 0;

	/**
	 * Editor-wide settings such as the pivot mode; loadMap leaves these untouched, unlike
	 * mapSettings.
	 */
	WorldEditorSettings settings;
	/**
	 * Per-map settings, written first into each saved file and replaced by loadMap unless it
	 * merges; object-group memberships in objectGroupRoot are keyed by worldObjects index.
	 */
	MapLocalEditorSettings mapSettings;
	/**
	 * List of objects that are in groups
	 * (K,V) --> (groupName, population)
	 */
	Map<String, List<Placeable>> groupObjects = null;

	/**
	 * Constructor and arguments for the next object to be instantiated.
	 */
	protected Pair<Constructor<?>, Object[]> nextInstantiation = null;

    /** Used for initial placement */
    protected Operation.ConstructorInvoker constructorOp = null;
	/**
	 * Inverse of the transformation currently in progress
	 */
	protected Operation.Transformation inverseTransformationOp = null;
	/**
	 * Snapshot made by startVisualOperation and consumed, then cleared, by endVisualOperation.
	 */
	protected Operation.VisualOperation inverseVisualOp = null;

	/**
	 * Name-to-index hints for getObject and isUniqueName. Entries can go stale when objects move,
	 * so readers confirm the name at the cached index. removeEldestEntry drops the earliest
	 * inserted entry once the map passes 10000, so the 10001st distinct name evicts the first one.
	 */
	protected LinkedHashMap<String, Integer> nameToIndexCache = new LinkedHashMap<>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
			// keep the cache at no more than 10000 entries
			if(size() > 10000) {
				return true;
			} else {
				return false;
			}
		}
	};
    /** Maps objects to their index in {@link #worldObjects}, or -1 if it cannot be found. */
    protected WeakHashMap<Placeable, Integer> indexCache = new WeakHashMap<>();
	/**
	 * The registered objects in the world
	 */
	protected ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> worldObjects = new ArrayList<>();
	/**
	 * Selected objects
	 */
	protected IOrderHashSet<Integer> selectedIndices = new IOrderHashSet<>();
    
    /** All barriers in the map */
    protected IOrderHashSet<CaveLinkable> barriers;
	// index -- section ID
	protected ArrayList<ArrayList<CaveLinkable>> caveLinkablesBySectionID;
	/*
	 * The object the mouse is currently on.
	 */
	protected Placeable highlightedObject = null;

	/**
	 * True while loadMap runs; mapDataChanged skips UI updates in that window, and loadMap's
	 * finally block clears it before sending one update.
	 */
	protected boolean isLoadingMap = false;
	
	/**
	 * Whether the editor is active
	 */
	protected boolean editingEnabled = false;
	// true after the startup stuff is done
	protected boolean instancesStarted = false;
	/**
	 * Screen position where the current gesture began, reset by setPivot: the origin of
	 * translation drags, the reference heading for rotation, the reference distance for scaling
	 * and the first corner or centre of box and circle selection.
	 */
	protected int mouseStartX, mouseStartY;
    
    // the zero point for the transformation gizmo
    protected V3D pivot = new V3D();
	/**
	 * If only positions should be changed by a rotation/scale
	 */
	protected boolean translationOnly = false;
	/**
	 * Axis or plane the active transformation is constrained to; setPivot resets it to VIEW and
	 * the X, Y and Z keys cycle it in step.
	 */
	protected Axes currentAxesMode = Axes.VIEW;
	/**
	 * When true during TRANSLATION, doUserTransformations hands over to projectionTransform so the
	 * selection follows the 3D cursor; G toggles it, and objectCreated turns it on for initial
	 * placement.
	 */
	protected boolean useDepthBuffer = false;
	/**
	 * Typed number input for the current transformation
	 */
	protected String numberInput = null;
	/**
	 * Sign of the typed number, kept apart from numberInput; the Minus key and a pasted leading
	 * minus flip it.
	 */
	protected boolean numberNegative;
	/**
	 * Set by the first mouse press in box select mode, which also fixes mouseStartX/Y as the first
	 * corner; a later press or qualifying release then ends the selection.
	 */
	protected boolean boxSelectStarted = false;
	/**
	 * Switches box selection to a circle centred on the start point; B toggles it while box select
	 * is active.
	 */
	protected boolean boxSelectCircle = false;
	/**
	 * Swaps source and target in link mode: false links the pivot object to the highlighted one,
	 * true links the highlighted object to the pivot.
	 */
	protected boolean linkReverse = false;
	protected Trans currentTransformation = Trans.NONE;
	/**
	 * Assigned last in the constructor, which is why the pivot-mode modifier installed earlier
	 * checks it for null.
	 */
	public final EditorUI editorUI;
	/**
	 * Set by editorClosed(); while editing is enabled, step sees it and switches editing off, and
	 * enabling editing clears it.
	 */
	protected boolean editorClosed;

	/**
	 * Shared empty result for getEditorListeners, avoiding an allocation when nobody listens.
	 */
	private static final EditorListener[] NO_LISTENERS = new EditorListener[0];
	/**
	 * saveMap's backup array holds 17 files: the live map plus 16 numbered backups.
	 */
	public static final int NUM_BACKUPS = 16;

	/**
	 * Formats rotation angles in degrees with three decimals, for example 45.0 becomes 45.000.
	 */
	public static final DecimalFormat threeDecimal = new DecimalFormat("0.000");
	// this character should never occur naturally in a string that is intended to be an argument in some Placeable instance instantiation argument list
	private static final char CONSTRUCTOR_BEGIN_CHAR = 'o';

	// map initialization deserialization
	private static final char TRANSFORMATION_BEGIN_STRING = 't';
	/**
	 * Record tags that follow the 'o' constructor record of each object in a map file: 't'
	 * transformation, 'v' visual data, 'c' custom parameters, 'l' links. saveMap and loadMap use
	 * the same character literals directly.
	 */
	private static final char VISUAL_BEGIN_STRING = 'v';
	private static final char CUSTOM_BEGIN_STRING = 'c';
	private static final char LINK_BEGIN_STRING = 'l';

	//////////////////////////////////////////////////////////////////////////////////
	////////////////////////// Startup init, API for init ////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////

	public static WorldEditor me = null;

	/**
	 * Registers itself in me first so the anonymous listeners below can reach it, and builds the
	 * UI last because EditorUI receives this editor.
	 */
	public WorldEditor() {
		super(new V3D());
		isPermanent = true;
		me = this;
		settings = new WorldEditorSettings();
		mapSettings = new MapLocalEditorSettings();
		// The surface update is queued rather than run directly, so it happens when step next
		// drains the queue while editing is enabled. loadMap attaches its own listener to the
		// settings it loads, since this one stays on the initial settings object.
		mapSettings.hideSurface.addListener(new PropertyListener<Boolean>() {
			@Override
			public void valueChanged(Property<? extends Boolean> property, Boolean oldValue, Boolean newValue) {
				me.enqueueRunnable(new Runnable() {
					@Override
					public void run() {
						World.me.updateSurfaceHidden(newValue);
					}
				});
			}
		});
		// The modifier's return value becomes the property's new value, so returning oldValue
		// rejects a change.
		settings.pivotMode.setOwner(new PropertyModifier<Pivot>() {
			@Override
			public Pivot parameterModification(Property<? extends Pivot> prop, Pivot oldValue, Pivot newValue) {
				// don't change the pivot mode during a transformation
				if(currentTransformation == Trans.ROTATION || currentTransformation == Trans.TRANSLATION || currentTransformation == Trans.SCALE) {
					// Switching is refused while translating, rotating or scaling, because the
					// pivot point and the snapshot indexing were set up for the old mode.
					return oldValue;
				} else if(oldValue != newValue) {
					// switching to or from first-selected pivot changes which object the UI shows
					if(editorUI != null && (oldValue == Pivot.FIRST_SELECTED || newValue == Pivot.FIRST_SELECTED)) {
						// FIRST_SELECTED shows the first selected object and every other mode
						// shows the last, so only switches into or out of FIRST_SELECTED change
						// which object the UI displays.
						editorUI.selectionChanged(selectedIndices.isEmpty() ? null : worldObjects.get(newValue == Pivot.FIRST_SELECTED ? selectedIndices.first() : selectedIndices.last()).a, getCheckpointNames());
					}
					return newValue;
				}
				return oldValue;
			}
		});
		// The instance is not kept here; later code reaches the cursor through Cursor3D.me.
		new Cursor3D(new V3D());

		editorUI = new EditorUI(this);
	}

	/**
	 * Runs once per frame. Editing toggles are checked first, and when editing is off nothing else
	 * runs. Otherwise it drains queued work, handles a pending instantiation or duplication,
	 * updates the mouse mode, applies the active transformation and picks the highlighted object,
	 * and only then reacts to clicks and shortcuts, so a transformation is updated with the
	 * current mouse before a press or release ends it.
	 */
	@Override
	public void step() {
		super.step();
		
		// Toggling needs the editorEnabled launch argument or F2 held. Tab toggles; a pending
		// close while editing turns editing off; Escape turns it off only when no transformation
		// is active, since otherwise the Escape check further down cancels the transformation
		// instead.
		if (Main.args.contains("editorEnabled") || IOH.checkKey(KeyEvent.VK_F2)) {
			if ( IOH.checkKeyPressed(KeyEvent.VK_TAB) ||
					(editorClosed && editingEnabled) ||
						IOH.checkKeyPressed(KeyEvent.VK_ESCAPE) && editingEnabled && currentTransformation == Trans.NONE
					) {
				toggleEditingEnabled();
			}
		}
		// Returning here also leaves eventQueue untouched, so runnables queued while editing is
		// off wait until it is enabled.
		if (!editingEnabled) {
			return;
		}
		// Modifier state sampled once for this frame; some later checks call IOH.checkKey again
		// directly.
		boolean ctrl = IOH.checkKey(KeyEvent.VK_CONTROL);
		boolean shift = IOH.checkKey(KeyEvent.VK_SHIFT);
		boolean alt = IOH.checkKey(KeyEvent.VK_ALT);
		Runnable r;
		// Drains the whole queue; a runnable that enqueues another gets it run in this same loop.
		while ((r = dequeueRunnable()) != null) {
			r.run();
		}
		// Takes the single pending constructor set by enqueueInstantiation; a newer request
		// replaces an older one before step reads it.
		Pair<Constructor<?>, Object[]> cons = dequeueInstantiation();
		if (cons != null) {
			// Shift with a selection builds the requested type but copies the pivot object's
			// transformation, visual data, custom parameters and group membership onto it,
			// recorded as one undoable step.
			if (shift && !selectedIndices.isEmpty()) {
				/*
				 * Duplicate selected objects
				 */
				if (currentTransformation != Trans.NONE) {
					// Cancelling first puts the pivot object back at its snapshot, so the copy
					// takes its committed pose.
					endCurrentTransformation(true);
				}
				// The new object is appended, so its index is the current list size; the
				// transformation and visual data target that index.
				int start = worldObjects.size();
				Placeable src = getPivotObject();
				// Memberships are keyed by list index, so the source's group is found through
				// indexOf.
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
				// Custom parameters are copied name by name when the source supports them.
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

				// autoStoreState is true, so undo restores the selection as it was before the
				// object was created.
				boolean success = execute(macroOp, invMacroOp, "1 object(s) duplicated", true);
				// With a selection present afterwards, translation starts at once so the new
				// object follows the mouse.
				if (success && !selectedIndices.isEmpty()) {
					/*
					 * Change to translation mode
					 */
					startTransformation(Trans.TRANSLATION);
				}
			} else {
				// A plain create cancels any transformation, then puts the object in the active
				// group unless that group is missing or has no parent, in which case it gets no
				// group.
				if (currentTransformation != Trans.NONE) {
					endCurrentTransformation(true);
				}
				// add to given group or none
				ObjectGroup group = mapSettings.objectGroupRoot.getGroupMap().get(mapSettings.activeObjectGroup.get());
				String groupName = null;
				if (group != null && group.getParent() != null) {
					groupName = group.getName();
				}
				Operation.ConstructorInvoker op = new Operation.ConstructorInvoker(
						cons.a, cons.b, false, groupName);
				Operation inverse = new Operation.InverseConstructorInvoker(op);
				execute(op, inverse, "Object created: " + cons.a.getDeclaringClass().getSimpleName(), true);
			}
		}
		else if (shift && (IOH.checkKeyPressed(KeyEvent.VK_D) || IOH.checkKeyPressed(KeyEvent.VK_E)) && 
				!selectedIndices.isEmpty()) {
			/*
			 * Start the duplication  
			 */
			Placeable[] oldSelected = getSelectedObjects();
			// Shift+D or Shift+E duplicates the whole selection. oldSelected, captured just above
			// before execute, is paired position by position with newSelected in the link pass
			// below, which relies on the copies replacing the selection in the same order.
			if (currentTransformation != Trans.NONE) {
				endCurrentTransformation(true);
			}
			// Copy c lands at index start + c, following the iteration order of selectedIndices.
			int num = selectedIndices.size();
			int start = worldObjects.size();
			Operation.ConstructorInvoker[] ops = new Operation.ConstructorInvoker[num];
			Operation.Transformation.TransformationData[] transOps = new Operation.Transformation.TransformationData[num];
			Operation.VisualOperation.VisualData[] visualOps = new Operation.VisualOperation.VisualData[num];
			Enum[][] customParams = new Enum[num][];
			Object[][] customValues = new Object[num][];
			Operation.InverseConstructorInvoker[] invOps = new Operation.InverseConstructorInvoker[num];
			int c = 0;
			// Each original contributes its constructor and arguments, its group, and snapshots of
			// its transformation, visual data and custom values.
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
				// Snapshot of the copies' links taken before they are rewritten; it serves as the
				// inverse of the link operation.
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
					for (int j = 0; j < oldLinks.length; ++j) {
						// get new equivalent linkable
						Linkable candidate = oldLinks[j];
						// Originals are matched by identity to find the index of the corresponding
						// copy.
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
				// execute's last three flags apply the op, store the state and append to the
				// previous entry, so one undo removes the duplicates and their links together.
				Operation.LinkOperation lOp = new Operation.LinkOperation(lOps);
				Operation.LinkOperation invLOp = new Operation.LinkOperation(invLOps);
				me.execute(lOp, invLOp, "Extruded selected objects from previous objects", true, true, true);
			} catch (IllegalArgumentException e) {
				System.err.println("Unexpected problem in extruding:");
				e.printStackTrace();
			}	
			
			/*
			 *  Extrude links in WorldEditor
			 */
			if (success) {
				if (IOH.checkKeyPressed(KeyEvent.VK_E)) {
					try {
						Placeable[] newSelected = getSelectedObjects();
						// The inverse snapshot covers originals and copies, since both ends of the
						// new links can change.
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
						// A length mismatch is thrown as IllegalArgumentException before any link
						// is added and is reported by the catch below.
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
				// Switches to translation so the copies follow the mouse.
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
		// Mouse button 2, or button 1 with Alt, puts IOH into relative mouse mode except during
		// box select; doUserTransformations then does nothing and chooseHighlightedObject clears
		// the highlight for that frame.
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
			// In box select the first press only records the start corner; any other press of
			// button 1 or 2 commits the active transformation.
			mouseStartX = IOH.mouseX();
			mouseStartY = IOH.mouseY();
			boxSelectStarted = true;
		}
		else if (IOH.checkMousePressed(1) || IOH.checkMousePressed(2)) {
			endCurrentTransformation(false);
		}
		// Releasing button 1 also commits, which lets a drag end a transformation; a button 2
		// release commits only a box selection that has started, and endCurrentTransformation
		// reads that release as deselect.
		if (IOH.checkMouseReleased(1) || 
				(IOH.checkMouseReleased(2)
				&& currentTransformation == Trans.BOXSELECT && boxSelectStarted)) {
			endCurrentTransformation(false);
		}
		// Escape cancels and Enter commits; with no transformation active these only reset
		// currentTransformation to NONE and unlock the UI parameters.
		if (IOH.checkKeyPressed(KeyEvent.VK_ESCAPE)) {
			endCurrentTransformation(true);
		}
		if (IOH.checkKeyPressed(KeyEvent.VK_ENTER)) {
			endCurrentTransformation(false);
		}

		/*
		 * Select one object.
		 */
		if (IOH.checkMouseReleased(3)) {
			// A button 3 release selects when idle and cancels an active transformation.
			if (currentTransformation == Trans.NONE) {
				if (highlightedObject != null) {
					/*
					 * Click Mode to add/subtract item to selection
					 */
					if (IOH.checkKey(KeyEvent.VK_SHIFT)) {
						// storeState runs before the selection changes and execute is then called
						// with autoStoreState false, so undo restores the selection from before
						// the click rather than after it.
						storeState();
						boolean remove = isSelected(highlightedObject);
						if (remove) {
							notifySelect(highlightedObject, false);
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
						// Skipped when the object is already the sole selection, so repeated
						// clicks add no empty undo entries.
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
				else if (!IOH.checkKey(KeyEvent.VK_SHIFT) && !selectedIndices.isEmpty()) {
					// Clicking empty space without Shift clears a non-empty selection as an
					// undoable step.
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
		if (IOH.checkKeyPressed(KeyEvent.VK_M)) {
			// M selects every MovableTerrain whose motion axis is not NONE when nothing is
			// selected, and otherwise clears the selection.
			storeState();
			endCurrentTransformation(true);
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
		if (IOH.checkKeyPressed(KeyEvent.VK_A)) {
			// A selects the objects that pass isSelectableLinear when nothing is selected, else
			// clears the selection; positions are projected to window space first so the depth and
			// screen-bound filters apply.
			storeState();
			endCurrentTransformation(true);
			if (selectedIndices.isEmpty()) {
				for (int i = 0; i < worldObjects.size(); ++i) {
					Placeable p = worldObjects.get(i).a;
					V3D v = new V3D();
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
		if (ctrl && IOH.checkKeyPressed(KeyEvent.VK_I)) {
			storeState();
			endCurrentTransformation(true);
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
		
		if (alt && !shift && !ctrl && IOH.checkKeyPressed(KeyEvent.VK_C)) {
			// set initial checkpoint
			String oldCP = World.me.getCurrentMapData().initialCheckpointName;
			// Alt+C sets the map's initial checkpoint to the pivot object's name when it is a
			// Checkpoint, or to null otherwise; the two operations capture the old and new names,
			// so undo and redo swap between them.
			String newCP = getPivotObject() instanceof Checkpoint ? getPivotObject().getName() : null;
			
			if (oldCP == null && newCP == null) {
				// Nothing is recorded when both names are null.
				editorUI.message("Initial Checkpoint is null.");
			} else {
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
		
		if (IOH.checkKeyPressed(KeyEvent.VK_F7)) {
			// F7 reloads material libraries and rebuilds the editor UI; the rebuild is posted to
			// the Swing event thread with invokeLater.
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
		if (IOH.checkKeyPressed(KeyEvent.VK_G)) {
			// G during translation toggles depth-buffer placement. Otherwise it starts a
			// translation, and with Alt it zeroes each selected position and commits at once,
			// giving an undoable move to the origin.
			if (currentTransformation == Trans.TRANSLATION) {
				useDepthBuffer = !useDepthBuffer;
			}
			else {
				endCurrentTransformation(true);
				if (!selectedIndices.isEmpty()) {
					startTransformation(Trans.TRANSLATION);
					if (IOH.checkKey(KeyEvent.VK_ALT)) {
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
		if (IOH.checkKeyPressed(KeyEvent.VK_P) && ctrl &&
				alt && currentTransformation == Trans.NONE) {
			if (currentTransformation != Trans.NONE) {
				endCurrentTransformation(true);
			}
			if (!selectedIndices.isEmpty()) {
				// Ctrl+Alt+P places the selection at the player with the player's orientation.
				// Mask 5 combines the flags 1 and 4, which this file raises for position and
				// orientation changes.
				byte mask = 5;
				setInverseTransformations(mask);
				
				// The inverse snapshot is taken before any object is moved.
				assert inverseTransformationOp != null;
				
				// Orthonormalises the frame: cy is the normalised cross of vZ and vX, then cz is
				// rebuilt as the cross of cx and cy, so the three vectors are perpendicular even
				// when the player's vZ is not exactly perpendicular to vX. cdir is the heading of
				// cx in the XY plane, used for objects that turn about a fixed axis.
				V3D cx = Player.me.vX;
				V3D cz = Player.me.vZ.clone();
				V3D cy = cz.createCross(cx).normalize();
				cz.setCross(cx, cy);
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
				
				// The forward operation is built from the already-moved objects with the
				// snapshot's mask, and execute stores both for undo.
				Operation.Transformation transformationOp =
						new Operation.Transformation(selected, objects, inverseTransformationOp.getMask());
				execute(transformationOp, inverseTransformationOp, "Align object(s) to player", true);
				// Cleared so a later endCurrentTransformation does not reuse this snapshot.
				inverseTransformationOp = null;
				
				assert currentTransformation == Trans.NONE;
			}
		}
		/*
		 * Align to Camera, or move the camera to the first selected object
		 */
		if (IOH.checkKeyPressed(KeyEvent.VK_0) && currentTransformation == Trans.NONE) {
			// Digit 0 acts only when idle, since during a transformation digits are typed numbers.
			// Ctrl+Alt+0 aligns the selection to the camera like the player alignment above; plain
			// 0 moves the camera onto the first selected object.
			if (ctrl && alt) {
				if (currentTransformation != Trans.NONE) {
					endCurrentTransformation(true);
				}
				if (!selectedIndices.isEmpty()) {
					byte mask = 5;
					setInverseTransformations(mask);
					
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
				// The camera takes the position and axes of the first index in selection order,
				// independent of the pivot mode.
				if (obj.a instanceof FreeRotateable) {
					Camera.me.x.set(((FreeRotateable)obj.a).getXVector()).normalize();
					Camera.me.y.set(((FreeRotateable)obj.a).getYVector()).normalize();
					Camera.me.z.set(((FreeRotateable)obj.a).getZVector()).normalize();
				} else if (obj.a instanceof FixedRotateable) {
					// A fixed-axis object gives only a heading a: camera x becomes (cos a, -sin a,
					// 0), z the world Z axis and y the cross product of z and x. For a = 0 that
					// gives x = (1,0,0) and y = (0,1,0).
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
		if (IOH.checkKeyPressed(KeyEvent.VK_B)) {
			// B toggles circle mode inside box select; otherwise it cancels the active
			// transformation and enters box select without an inverse snapshot, since selection
			// changes are recorded when it ends.
			if (currentTransformation == Trans.BOXSELECT) {
				boxSelectCircle = !boxSelectCircle;
			}
			else {
				endCurrentTransformation(true);
				editorUI.setParamsLocked(true);
				currentTransformation = Trans.BOXSELECT;
				setPivot();
			}
		}
		/*
		 * l Start linking or toggle link direction
		 */
		if (IOH.checkKeyPressed(KeyEvent.VK_L) && getPivotObject() != null) {
			// L needs a pivot object; inside link mode it flips linkReverse instead of restarting.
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
		if (IOH.checkKeyPressed(KeyEvent.VK_R)) {
			// R inside rotation toggles translationOnly, which keeps orientations and moves
			// positions only. Otherwise it starts a rotation, and with Alt resets each selected
			// orientation to identity and commits at once.
			if (currentTransformation == Trans.ROTATION) {
				translationOnly = !translationOnly;
			}
			else {
				endCurrentTransformation(true);
				if (!selectedIndices.isEmpty()) {
					startTransformation(Trans.ROTATION);
					if (IOH.checkKey(KeyEvent.VK_ALT)) {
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
		if (IOH.checkKeyPressed(KeyEvent.VK_S) && !ctrl && !shift) {
			// S without Ctrl or Shift works like R for scale: inside scaling it toggles
			// translationOnly, otherwise it starts scaling, and Alt resets Scaleable objects to 1,
			// 1, 1 and commits.
			if (currentTransformation == Trans.SCALE) {
				translationOnly = !translationOnly;
			}
			else {
				endCurrentTransformation(true);
				if (!selectedIndices.isEmpty()) {
					startTransformation(Trans.SCALE);
					if (IOH.checkKey(KeyEvent.VK_ALT)) {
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
		if (IOH.checkKeyPressed(KeyEvent.VK_X) && currentTransformation == Trans.NONE) {
			// X destroys only when idle, because during a transformation X selects an axis below.
			// The Reviver is built from the Destroyer so undo reinserts the objects.
			endCurrentTransformation(true);
			if (!selectedIndices.isEmpty()) {
				Integer[] selected = new Integer[selectedIndices.size()];
				selectedIndices.toArray(selected);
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
			// X, Y and Z select the global axis, and pressing the same key again selects its local
			// axis. Shift, outside rotation, adds 6 to reach the perpendicular plane. Trace: from
			// VIEW (0) with Shift, X gives X+6 = YZ (7); pressing again finds c = 7 and gives
			// LOCAL_X+6 = LOCAL_YZ (10).
			int c = currentAxesMode.i();
			int plane = (IOH.checkKey(KeyEvent.VK_SHIFT) && currentTransformation != Trans.ROTATION) ?
					Axes.YZ.i() - Axes.X.i() : 0;
			if (IOH.checkKeyPressed(KeyEvent.VK_X)) {
				currentAxesMode = Axes.get(
						(c == Axes.X.i() + plane ? Axes.LOCAL_X.i() : Axes.X.i()) + plane
						);
			}
			if (IOH.checkKeyPressed(KeyEvent.VK_Y)) {
				currentAxesMode = Axes.get(
						(c == Axes.Y.i() + plane ? Axes.LOCAL_Y.i() : Axes.Y.i()) + plane);
			}
			if (IOH.checkKeyPressed(KeyEvent.VK_Z)) {
				currentAxesMode = Axes.get(
						(c == Axes.Z.i() + plane ? Axes.LOCAL_Z.i() : Axes.Z.i()) + plane);
			}
			// Moving to a plane mode outside scaling discards typed input, because
			// doUserTransformations reads typed numbers for single-axis translation but not for
			// two-axis moves.
			if (c != currentAxesMode.i()) {
				if (plane > 0 && currentTransformation != Trans.SCALE) {
					// reset number input
					numberInput = null;
					numberNegative = false;
				}
			}
		}

		// Ctrl+Z and Ctrl+Y undo and redo; both cancel any active transformation first.
		if (ctrl && IOH.checkKeyPressed(KeyEvent.VK_Z)) {
			undo();
		}
		if (ctrl && IOH.checkKeyPressed(KeyEvent.VK_Y)) {
			redo();
		}
	}
	/**
	 * Order matters: the mode is stored before setInverseTransformations, which derives its mask
	 * from it, and setPivot runs last because it resets input and computes the pivot for that
	 * mode. Each call in this file is guarded by a non-empty selection, which setPivot needs.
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

    /**
     * Recomputes the selection's poses each frame from the inverse snapshot and the mouse offset
     * since the gesture began, rather than adding deltas, so repeated frames do not accumulate
     * error. Returns at once while the mouse is relative, leaving objects where they were.
     */
    private void doUserTransformations() {
            
            if (IOH.isRelativeMouse())
                return;
            
            //-----------------MOUSE MOVEMENTS----------------------
            //-------------------Linking---------------------
            if (currentTransformation == Trans.LINK) {
                // Link and box select only update the status message here; the actual change
                // happens in endCurrentTransformation.
                editorUI.replaceMessage("Link: " + (linkReverse ? highlightedObject : getPivotObject()) + " to " + (linkReverse ? getPivotObject() : highlightedObject));
            }
            //-----------------BOX SELECT---------------------
            else if (currentTransformation == Trans.BOXSELECT) {
                editorUI.replaceMessage((boxSelectCircle ? "Circle" : "Box") + " select: " + (boxSelectStarted ? mouseStartX + ", " + mouseStartY + " -> " : "") + IOH.mouseX() + ", " + IOH.mouseY());
            }
            else if (currentTransformation == Trans.INITIAL_PLACEMENT) {
                // objectCreated ends any transformation before entering initial placement, which
                // clears inverseTransformationOp, so projectionTransform puts the selection
                // directly at the cursor.
                projectionTransform();
            }
            
            //--------------OBJECT TRANSFORMATIONS-----------------
            else if (currentTransformation == Trans.ROTATION || currentTransformation == Trans.TRANSLATION || currentTransformation == Trans.SCALE) {
                
                Double numericalInput = null;
                // Typed numbers apply to rotation, to scale and to translation along a single axis
                // without depth placement.
                if ( (currentTransformation == Trans.ROTATION ||
                    currentTransformation == Trans.SCALE ||
                    currentTransformation == Trans.TRANSLATION &&
                    !useDepthBuffer &&
                    (currentAxesMode == Axes.X || currentAxesMode == Axes.LOCAL_X ||
                    currentAxesMode == Axes.Y || currentAxesMode == Axes.LOCAL_Y ||
                    currentAxesMode == Axes.Z || currentAxesMode == Axes.LOCAL_Z)) ) {
                    
                    //paste
                    if (IOH.checkKeyPressed(KeyEvent.VK_V) && IOH.checkKey(KeyEvent.VK_CONTROL)) {
                        // The clipboard text has to parse as a double; anything else, including a
                        // clipboard without text, is ignored by the empty catch.
                        try {
                            Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
                            Double.parseDouble((String)data); //test if it is a number
                            numberInput = ((String)data).trim();
                            // A pasted minus goes to numberNegative, as a typed one does, so that
                            // Backspace cannot leave a lone "-" that no longer parses.
                            if (numberInput.startsWith("-")) {
                                numberNegative = !numberNegative;
                                numberInput = numberInput.substring(1);
                            }
                        } catch (Exception e) {}
                    }
                    
                    if (IOH.checkKeyPressed(KeyEvent.VK_MINUS)) numberNegative = !numberNegative;
                    
                    if (IOH.checkKeyPressed(KeyEvent.VK_PERIOD)) {
                        // A period starts 0. when nothing is typed yet and is ignored if the text
                        // already has one.
                        if (numberInput == null) numberInput = "0.";
                        else if (!numberInput.contains(".")) numberInput += '.';
                    }
                    
                    // Backspace removes the last character; removing the final one clears both the
                    // text and the sign.
                    if (IOH.checkKeyPressed(KeyEvent.VK_BACK_SPACE) && numberInput != null) {
                        if (numberInput.length() > 1) numberInput = numberInput.substring(0, numberInput.length() - 1);
                        else {
                            numberInput = null;
                            numberNegative = false;
                        }
                    }
                    
                    if (numberInput != null) {
                        // Parsed before the digit loop below, so a digit typed this frame shows up
                        // in the value on the next frame. Example: 12 with numberNegative set
                        // gives -12.0.
                        numericalInput = (numberNegative ? -1 : 1) * Double.parseDouble(numberInput);
                    }
                    
                    
                    for (int i = 0; i < 10; i++) {
                        int virtualKey = KeyEvent.VK_0 + i;
                        if (IOH.checkKeyPressed(virtualKey)) {
                            char c = (char)('0' + i);
                            if (numberInput == null) numberInput = String.valueOf(c);
                            else
                            numberInput += c;
                        }
                    }
                }
                
                //Projection Transform
                if (useDepthBuffer && currentTransformation == Trans.TRANSLATION) {
                    V3D curp = Cursor3D.me.getCursorPos(GFX.gl);
                    editorUI.replaceMessage("PROJECTION: " + curp.x() + ", " + curp.y() + ", " + curp.z());
                    projectionTransform();
                }
                else {
                    // Screen-space inputs: the pivot projected to the window, the mouse, and the
                    // mouse offset since the gesture started.
                    V3D pivot2D = new V3D();
                    Scene.particlePosition(pivot, pivot2D, 0);
                    V3D mouse2D = new V3D(IOH.mouseX(), IOH.mouseY(), 0);
                    V3D mouseOffset2D = new V3D(IOH.mouseX() - mouseStartX, IOH.mouseY() - mouseStartY, 0);

                    // The second axis stays ZERO for single-axis modes and for view rotation;
                    // later code tests it with isZero to choose between one-axis and two-axis
                    // formulas.
                    V3D[] axis3D = new V3D[2];
                    axis3D[1] = V3D.ZERO;
                    int j = 0;

                    int pivotObjectIndexInSelected;
                    Placeable pivotObject;
                    // The snapshot index is 0 for the first selected object and size - 1 for the
                    // last, matching the order in which setInverseTransformations stored them.
                    if (settings.pivotMode.get() == WorldEditor.Pivot.FIRST_SELECTED) {
                        pivotObjectIndexInSelected = 0;
                        pivotObject = worldObjects.get(selectedIndices.first()).a;
                    }
                    else {
                        pivotObjectIndexInSelected = selectedIndices.size()-1;
                        pivotObject = worldObjects.get(selectedIndices.last()).a;
                    }

                    

                    // When a free object rotates about one of its own local axes, that axis vector
                    // is reset to its snapshot value each frame, and the rotation loop below
                    // leaves the vector that is the axis itself untouched, so the axis stays put
                    // while the others turn around it.
                    if (pivotObject instanceof FreeRotateable && currentTransformation == Trans.ROTATION) {
                        if (currentAxesMode == Axes.LOCAL_X) {((FreeRotateable)pivotObject).getXVector().set(inverseTransformationOp.getTransformationData(pivotObjectIndexInSelected).x);}
                        if (currentAxesMode == Axes.LOCAL_Y) {((FreeRotateable)pivotObject).getYVector().set(inverseTransformationOp.getTransformationData(pivotObjectIndexInSelected).y);}
                        if (currentAxesMode == Axes.LOCAL_Z) {((FreeRotateable)pivotObject).getZVector().set(inverseTransformationOp.getTransformationData(pivotObjectIndexInSelected).z);}
                    }

                    float[][] rotMatrix = null;
                    V3D fixedAxis = null;
                    V3D arbiter0 = null;
                    V3D arbiter1 = null;

                    if (pivotObject instanceof FixedRotateable) {
                        // For a fixed-axis pivot, rotMatrix turns by minus its rotation about that
                        // axis, and arbiter0 and arbiter1 become two vectors perpendicular to the
                        // axis (arbiter0 starts as X, or Z when the axis is a multiple of X).
                        // Rotating them gives the object's local X and Y, while the axis itself
                        // serves as local Z.
                        rotMatrix = Calc.makeEulerMatrix(new float[]{(float)((FixedRotateable)pivotObject).getAxisX(),(float)((FixedRotateable)pivotObject).getAxisY(),(float)((FixedRotateable)pivotObject).getAxisZ()}, -(float)((FixedRotateable)pivotObject).getRotation());
                        fixedAxis = new V3D(((FixedRotateable)pivotObject).getAxisX(), ((FixedRotateable)pivotObject).getAxisY(), ((FixedRotateable)pivotObject).getAxisZ());
                        arbiter0 = new V3D(1, 0, 0);
                        if (fixedAxis.isMultipleOf(arbiter0))
                            arbiter0.set(0, 0, 1);
                        arbiter1 = fixedAxis.createCross(arbiter0).normalize();
                        arbiter0.setCross(fixedAxis, arbiter1);
                    }

                    // VIEW rotates about the camera's x vector and translates or scales in the
                    // plane of its y and z vectors.
                    if (currentAxesMode == WorldEditor.Axes.VIEW) {
                        if (currentTransformation == Trans.ROTATION) {
                            axis3D[0] = Camera.me.x;
                        }
                        else {
                            axis3D[0] = Camera.me.y;
                            axis3D[1] = Camera.me.z;
                        }
                    }
                    // j counts filled axis slots, so plane modes fill both entries and single-axis
                    // modes fill the first.
                    if (currentAxesMode == WorldEditor.Axes.X ||
                        currentAxesMode == WorldEditor.Axes.XY ||
                        currentAxesMode == WorldEditor.Axes.XZ) {

                        axis3D[j] = V3D.X;
                        j++;
                    }
                    if (currentAxesMode == WorldEditor.Axes.Y ||
                        currentAxesMode == WorldEditor.Axes.XY ||
                        currentAxesMode == WorldEditor.Axes.YZ) {

                        axis3D[j] = V3D.Y;
                        j++;
                    }
                    if (currentAxesMode == WorldEditor.Axes.Z ||
                        currentAxesMode == WorldEditor.Axes.XZ ||
                        currentAxesMode == WorldEditor.Axes.YZ) {

                        axis3D[j] = V3D.Z;
                        j++;
                    }
                    if (currentAxesMode == WorldEditor.Axes.LOCAL_X ||
                        currentAxesMode == WorldEditor.Axes.LOCAL_XY ||
                        currentAxesMode == WorldEditor.Axes.LOCAL_XZ) {

                        // Local axes come from a free object's own vectors, from the rotated
                        // arbiters for a fixed-axis object, or fall back to the world axes.
                        if (pivotObject instanceof FreeRotateable) {
                            axis3D[j] = ((FreeRotateable)pivotObject).getXVector();
                        }
                        else if (pivotObject instanceof FixedRotateable) {
                            axis3D[j] = new V3D(Calc.rotationMatrixPostMultiply(rotMatrix, arbiter0.toFloat()), 0);
                        }
                        else {
                            axis3D[j] = V3D.X;
                        }
                        j++;
                    }
                    if (currentAxesMode == WorldEditor.Axes.LOCAL_Y ||
                        currentAxesMode == WorldEditor.Axes.LOCAL_XY ||
                        currentAxesMode == WorldEditor.Axes.LOCAL_YZ) {

                        if (pivotObject instanceof FreeRotateable)
                            axis3D[j] = ((FreeRotateable)pivotObject).getYVector();
                        else if (pivotObject instanceof FixedRotateable) {
                            axis3D[j] = new V3D(Calc.rotationMatrixPostMultiply(rotMatrix, arbiter1.toFloat()), 0);
                        }
                        else
                            axis3D[j] = V3D.Y;
                        j++;                    }
                    if (currentAxesMode == WorldEditor.Axes.LOCAL_Z ||
                        currentAxesMode == WorldEditor.Axes.LOCAL_XZ ||
                        currentAxesMode == WorldEditor.Axes.LOCAL_YZ) {

                        if (pivotObject instanceof FreeRotateable)
                            axis3D[j] = ((FreeRotateable)pivotObject).getZVector();
                        else if (pivotObject instanceof FixedRotateable) {
                            axis3D[j] = fixedAxis;
                        }
                        else
                            axis3D[j] = V3D.Z;
                    }

                    j++;

                    //Convert 3D axes to screen space
                    V3D[] axis2D = new V3D[2];
                    // Each axis becomes a screen direction by projecting the pivot and a point 256
                    // units along the axis, subtracting, dropping depth and normalising.
                    V3D c0 = new V3D();
                    V3D c1 = new V3D();
                    Scene.particlePosition(pivot, c0, 0);
                    for (int i = 0;i < 2; i++) {
                        V3D unprojectionAxisFinder = pivot.clone().add(axis3D[i], 256);
                        Scene.particlePosition(unprojectionAxisFinder, c1, 0);
                        
                        axis2D[i] = c1.clone().sub(c0).z(0).normalize();
                    }

                    //----------ROTATIONS-------------
                    double shiftMultiplier = IOH.checkKey(KeyEvent.VK_SHIFT) ? 0.1 : 1;
                    // Shift slows mouse-driven changes to a tenth through shiftMultiplier;
                    // rotation is handled first and returns before the translation and scale code.
                    if (currentTransformation == Trans.ROTATION) {
                        double angle;
                        // Typed values are degrees. Otherwise the angle is the change in screen
                        // heading of the mouse around the projected pivot, wrapped into -PI to PI:
                        // a start heading of 170 degrees and a current one of -170 degrees give
                        // -340, wrapped to +20. The sign flips when the axis has a negative
                        // component along camera x.
                        if (numericalInput != null) {
                            // degrees to radians, single precision factor
                            angle = numericalInput * 0.01745329238474369;
                        }
                        else {
                            double cmAngle = Calc.dir(pivot2D.x(), pivot2D.y(), IOH.mouseX(), IOH.mouseY());
                            double smAngle = Calc.dir(pivot2D.x(), pivot2D.y(), mouseStartX, mouseStartY);
                            angle = cmAngle - smAngle;
                            if (angle> Math.PI) angle -= Math.PI * 2;
                            if (angle<-Math.PI) angle += Math.PI * 2;
                            angle *= shiftMultiplier;
                            if (axis3D[0].dot(Camera.me.x) < 0)
                                angle = -angle;
                        }
                        // One rotation matrix about the first axis is shared by the whole
                        // selection.
                        float[][] rotationMatrix = Calc.makeEulerMatrix(axis3D[0].toFloat(), (float)angle);
                        editorUI.replaceMessage(currentAxesMode.toString() + ": " + numericalValueString(angle));
                        V3D cPivot = null; //current pivot
                        // Flag 4 accompanies the orientation change; flag 1 is added when
                        // positions orbit the shared pivot.
                        byte mask = 0;
                        mask|=4;
                            
                        if (settings.pivotMode.get() != Pivot.INDIVIDUAL_ORIGINS) {
                            mask |= 1;
                            cPivot = pivot;
                        }
                        int c = 0;
                        for (int objectIndex : selectedIndices) {
                            Placeable p = worldObjects.get(objectIndex).a;
                            // With INDIVIDUAL_ORIGINS the pivot is the object's own position, so
                            // the offset is zero and the object stays in place while it turns.
                            // Otherwise the position is rebuilt from the snapshot about the pivot,
                            // so a point 10 units from the pivot stays 10 units away at any angle.
                            V3D start;
                            if (settings.pivotMode.get() == Pivot.INDIVIDUAL_ORIGINS) {
                                start = p.getPosition();
                            }
                            else {
                                start = inverseTransformationOp.getTransformationData(c).pos;
                            }
                            if (settings.pivotMode.get() == Pivot.INDIVIDUAL_ORIGINS) {
                                cPivot = start;
                            }
                            float[] offset = start.clone().sub(cPivot).toFloat();
                            Calc.rotationMatrixPostMultiplyOpt(rotationMatrix, offset);
                            if (p instanceof FreeRotateable) {
                                V3D startX = inverseTransformationOp.getTransformationData(c).x;
                                V3D startY = inverseTransformationOp.getTransformationData(c).y;
                                V3D startZ = inverseTransformationOp.getTransformationData(c).z;
                                // translationOnly keeps the snapshot orientation while positions
                                // still orbit the pivot.
                                if (translationOnly) {
                                    ((FreeRotateable)p).getXVector().set(startX);
                                    ((FreeRotateable)p).getYVector().set(startY);
                                    ((FreeRotateable)p).getZVector().set(startZ);
                                }
                                else {
                                    // Compared by identity: the vector that is itself the rotation
                                    // axis is left as it is.
                                    if (axis3D[0] == ((FreeRotateable)p).getXVector()) {}
                                    else {
                                        float[] tmp = startX.toFloat();
                                        Calc.rotationMatrixPostMultiplyOpt(rotationMatrix, tmp);
                                        ((FreeRotateable)p).getXVector().set(tmp);
                                    }
                                    if (axis3D[0] == ((FreeRotateable)p).getYVector()) {}
                                    else {
                                        float[] tmp = startY.toFloat();
                                        Calc.rotationMatrixPostMultiplyOpt(rotationMatrix, tmp);
                                        ((FreeRotateable)p).getYVector().set(tmp);
                                    }
                                    if (axis3D[0] == ((FreeRotateable)p).getZVector()) {}
                                    else {
                                        float[] tmp = startZ.toFloat();
                                        Calc.rotationMatrixPostMultiplyOpt(rotationMatrix, tmp);
                                        ((FreeRotateable)p).getZVector().set(tmp);
                                    }
                                }
                            }
                            else if (p instanceof FixedRotateable) {
                                // A fixed-axis object can turn only about its own axis, so the
                                // share of the requested rotation around that axis is measured: a
                                // reference vector perpendicular to the axis is rotated, flattened
                                // back into the plane perpendicular to the axis, and its angle to
                                // the original, signed by the second reference vector, is added to
                                // the snapshot rotation. An axis at right angles to the rotation
                                // axis gets no turn.
                                double amount;
                                if (translationOnly) {
                                    amount = 0;
                                }
                                else {
                                    V3D fixedAxisTmp = new V3D(((FixedRotateable)p).getAxisX(), ((FixedRotateable)p).getAxisY(), ((FixedRotateable)p).getAxisZ());
                                    if (Math.abs(fixedAxisTmp.dot(axis3D[0])) > 5e-323) {
                                        V3D arbiter0Tmp;
                                        // When the fixed axis is parallel to camera x their cross
                                        // product would vanish, so camera y is used as the
                                        // reference instead.
                                        if (fixedAxisTmp.isMultipleOf(Camera.me.x)) {
                                            //compute different arbiter
                                            arbiter0Tmp = Camera.me.y;
                                        }
                                        else arbiter0Tmp = fixedAxisTmp.createCross(Camera.me.x);
                                        V3D arbiter1Tmp = fixedAxisTmp.createCross(arbiter0Tmp).normalize();

                                        
                                        float[] tmp = arbiter0Tmp.toFloat();
                                        Calc.rotationMatrixPostMultiplyOpt(rotationMatrix, tmp);
                                        V3D tmpVector = new V3D(tmp, 0);
                                        tmpVector.add(fixedAxisTmp, -fixedAxisTmp.dot(tmpVector));
                                        amount = -Math.signum(tmpVector.dot(arbiter1Tmp)) * tmpVector.angle(arbiter0Tmp);
                                    }
                                    else
                                        amount = 0;
                                }
                                ((FixedRotateable)p).setRotation(inverseTransformationOp.getTransformationData(c).rotation+amount);
                            }
                            // Position is set from the pivot plus the rotated offset and snapped
                            // to the grid when snapping is on, before the object is told which
                            // parts changed.
                            p.getPosition().set(cPivot).add(offset[0], offset[1], offset[2]);
                            correctToGrid(p.getPosition());
                            p.transformationChanged(mask);
                            c++;
                        }
                        // Rotation is complete; the translation and scale code below is skipped.
                        return;
                    }

                    //----------TRANSLATION-------------
                    double u, v, scale, distMultiplier;

                    // Single axis: u is the mouse offset projected on the axis's screen direction.
                    // The mouse scale factor compares the current and starting mouse distances
                    // from the pivot along that direction and blends with 1 by shiftMultiplier: a
                    // ratio of 2 gives 2 normally and 0.9 + 0.1 x 2 = 1.1 with Shift.
                    if (axis3D[1].isZero()) {
                        if (numericalInput == null) {
                            u = shiftMultiplier * mouseOffset2D.dot(axis2D[0]);
                        }
                        else {
                            u = numericalInput;
                        }
                        v = 0;
                        
                        if (numericalInput == null) {
                            scale = 1 - shiftMultiplier + shiftMultiplier *
                                c0.set(mouse2D).sub(pivot2D).dot(axis2D[0])/Calc.signedMax(c0.set(mouseStartX, mouseStartY, 0).sub(pivot2D).dot(axis2D[0]), 1);
                        }
                        else {
                            scale = numericalInput;
                        }
                    }
                    else {
                        
                        // Two axes: scale compares straight distances from the pivot, with the
                        // starting distance held at least 1 pixel. u and v solve offset = u a0 + v
                        // a1 through the 2x2 normal equations; for a0 = (1,0), a1 = (0,1) and
                        // offset (3,4) they come out 3 and 4. Parallel screen axes make the
                        // determinant 0, and then nothing moves.
                        if (numericalInput == null) {
                            scale = 1 - shiftMultiplier + shiftMultiplier *
                                pivot2D.distance(mouse2D) / Math.max(1, c0.set(mouseStartX, mouseStartY, 0).distance(pivot2D));
                        }
                        else {
                            scale = numericalInput;
                        }
                        
                        V3D v0 = axis2D[0];
                        V3D v1 = axis2D[1];
                        V3D v2 = mouseOffset2D;
                        
                        double dot00 = v0.dot(v0);
                        double dot01 = v0.dot(v1);
                        double dot02 = v0.dot(v2);
                        double dot11 = v1.dot(v1);
                        double dot12 = v1.dot(v2);
                        // Compute barycentric coordinates
                        double invDenom;
                        double denom = (dot00 * dot11 - dot01 * dot01);
                        if (denom == 0) {
                            u = 0;
                            v = 0;
                        }
                        else {
                            invDenom = 1d / (dot00 * dot11 - dot01 * dot01);
                            u = shiftMultiplier * (dot11 * dot02 - dot01 * dot12) * invDenom;
                            v = shiftMultiplier * (dot00 * dot12 - dot01 * dot02) * invDenom;
                        }
                    }
                    V3D cPivot = null; //current pivot
                    byte mask = 0;
                    // Flag 2 marks a scale change unless only positions move; flag 1 marks moved
                    // positions, which includes scaling about a shared pivot.
                    if (currentTransformation == Trans.SCALE && !translationOnly) {
                        mask|=2;
                    }
                        
                    if (currentTransformation == Trans.TRANSLATION) {
                        mask|=1;
                    }
                    else if (settings.pivotMode.get() != Pivot.INDIVIDUAL_ORIGINS) {
                        mask|=1;
                        cPivot = pivot;
                    }
                    if (numericalInput == null) {
                        // Converts pixels to world units from the camera distance and view angle:
                        // distance 100, tangent 0.5 and width plus height 2000 give 100 x 0.5 x 4
                        // / 2000 = 0.1 units per pixel. Typed numbers are used as world units
                        // unchanged.
                        distMultiplier = Camera.me.pos.distance(pivot) * Camera.me.getAngleTangent() * 4/(double)(Scene.height + Scene.width);
                    }
                    else {
                        distMultiplier = 1;
                    }
                    if (currentTransformation == Trans.TRANSLATION) {
                        if (axis3D[1].isZero()) {
                            editorUI.replaceMessage(currentAxesMode.toString() + ": " + numericalValueString(u * distMultiplier));
                        }
                        else {
                            editorUI.replaceMessage(currentAxesMode.toString() + ": " + numericalValueString(u * distMultiplier) + ", " + numericalValueString(v * distMultiplier));
                        }
                    }
                    else if (currentTransformation == Trans.SCALE) {
                        editorUI.replaceMessage(currentAxesMode.toString() + ": " + numericalValueString(scale));
                    }
                    
                    int c = 0;
                    // Objects are visited in selection order, so c indexes the snapshot entry of
                    // the same object.
                    for (int objectIndex : selectedIndices) {
                        Placeable p = worldObjects.get(objectIndex).a;
                        V3D start;
                        if (settings.pivotMode.get() == WorldEditor.Pivot.INDIVIDUAL_ORIGINS && currentTransformation == Trans.SCALE) {
                            start = p.getPosition();
                        }
                        else {
                            start = inverseTransformationOp.getTransformationData(c).pos;
                        }
                        float[] startScale = null;
                        if (currentTransformation == Trans.SCALE && p instanceof Scaleable) {
                            startScale = new float[]{inverseTransformationOp.getTransformationData(c).xScale,inverseTransformationOp.getTransformationData(c).yScale,inverseTransformationOp.getTransformationData(c).zScale};
                        }
                        if (settings.pivotMode.get() == Pivot.INDIVIDUAL_ORIGINS) {
                            cPivot = start;
                        }
                        if (currentTransformation == Trans.TRANSLATION) {
                            // Translation is the snapshot position plus u and v times the pixel
                            // factor along the two axes.
                            p.getPosition().set(start).add(axis3D[0], distMultiplier*u).add(axis3D[1], distMultiplier*v);
                            assert mask == 1;
                        }
                        else if (currentTransformation == Trans.SCALE) {
                            // With a shared pivot, VIEW scales the whole offset from the pivot,
                            // while an axis mode stretches only the offset's component along each
                            // chosen axis. Example: a point 4 units from the pivot along the axis
                            // with scale 1.5 moves 2 further out, to 6.
                            if (settings.pivotMode.get() != Pivot.INDIVIDUAL_ORIGINS) {
                                c0.set(start).sub(cPivot);
                                if (currentAxesMode == Axes.VIEW) {
                                    p.getPosition().set(cPivot).add(c0, scale);
                                }
                                else if (axis3D[1].isZero()) {
                                    double originalAxisDist = axis3D[0].dot(c0);
                                    p.getPosition().set(start).add(axis3D[0], originalAxisDist * (scale - 1));
                                }
                                else {
                                    double originalAxisDist0 = axis3D[0].dot(c0);
                                    double originalAxisDist1 = axis3D[1].dot(c0);
                                    p.getPosition().set(start).add(axis3D[0], originalAxisDist0 * (scale - 1)).add(axis3D[1], originalAxisDist1 * (scale - 1));
                                }
                            }
                            else {
                                // Individual origins scale each object about itself, so its
                                // position stays at the snapshot.
                                p.getPosition().set(start);
                            }
                            if (!translationOnly) {
                                if (p instanceof Scaleable) {
                                    float[] newScale = startScale.clone();
                                    // The object's local axes decide how the factor spreads over
                                    // its three scale components. For an object that is not free
                                    // the basis comes from the pivot object's fixed-axis frame
                                    // when the pivot object has one, else the world axes.
                                    V3D[] localAxes = null;
                                    if (p instanceof FreeRotateable) {
                                        localAxes = new V3D[]{((FreeRotateable)p).getXVector(), ((FreeRotateable)p).getYVector(), ((FreeRotateable)p).getZVector()};
                                    }
                                    else if (pivotObject instanceof FixedRotateable) {
                                        localAxes = new V3D[]{new V3D(Calc.rotationMatrixPostMultiply(rotMatrix, arbiter0.toFloat()), 0), new V3D(Calc.rotationMatrixPostMultiply(rotMatrix, arbiter1.toFloat()), 0), fixedAxis};
                                    }
                                    else {
                                        localAxes = new V3D[]{V3D.X, V3D.Y, V3D.Z};
                                    }

                                    c0.set(start).sub(cPivot);
                                    
                                    if (currentAxesMode != Axes.VIEW) {
                                        if (axis3D[1].isZero()) {
                                            for (int k = 0; k < 3; k++) {
                                                // m is how closely local axis k lines up with the
                                                // scale axis; each component becomes start x (1 - m
                                                // + m x scale). With scale 2, an aligned axis (m =
                                                // 1) doubles, a perpendicular one (m = 0) is
                                                // unchanged and m = 0.5 gives 1.5 times. The
                                                // absolute value keeps components positive when
                                                // scale is negative.
                                                double m = Math.abs(localAxes[k].dot(axis3D[0]));
                                                newScale[k] = (float)Math.abs(startScale[k] * (1 - (m) + (m) * scale));
                                            }
                                        }
                                        else {
                                            for (int k = 0; k < 3; k++) {
                                                // In plane modes m is the length of the local axis's
                                                // projection into the plane.
                                                double m = Calc.dist(localAxes[k].dot(axis3D[0]), localAxes[k].dot(axis3D[1]));
                                                newScale[k] = (float)Math.abs(startScale[k] * (1 - (m) + (m) * scale));
                                            }
                                        }
                                    }
                                    else {
                                        newScale[0] *= scale;
                                        newScale[1] *= scale;
                                        newScale[2] *= scale;
                                    }
                                    // Scale components are snapped with the same grid size as
                                    // positions; KillerZPlane and VolZPlane then keep their
                                    // snapshot z scale.
                                    if (mapSettings.snap.get() && mapSettings.snapSize.get() > 0) {
                                        for (int ind = 0; ind < 3; ind++) {
                                            newScale[ind] = (float)correctToGrid(newScale[ind]);
                                        }
                                    }
                                    ((Scaleable)p).setScale(newScale[0], newScale[1], p instanceof KillerZPlane || p instanceof VolZPlane ? startScale[2] : newScale[2]);
                                }
                            }
                            else {
                                // translationOnly restores the snapshot scale on each update.
                                if (p instanceof Scaleable) {
                                    ((Scaleable)p).setScale(startScale[0], startScale[1], startScale[2]);
                                }
                            }
                        }
                        correctToGrid(p.getPosition());
                        p.transformationChanged(mask);
                        c++;
                    }
                }
            }
        }


	/**
	 * Moves the selection so the pivot follows the 3D cursor read from the depth buffer. When the
	 * pivot object is free-rotating, a single-axis mode is active and the cursor region has at
	 * least 2 by 2 valid samples, it also turns the selection so the chosen axis of the pivot
	 * object lines up with the surface normal estimated from that region.
	 */
	private void projectionTransform(){
		V3D rawTranslationOffset=Cursor3D.me.getCursorPos(GFX.gl).clone().sub(pivot);
		Placeable pivotObj=getPivotObject();
		V3D refX=null;
		V3D refY=null;
		V3D refZ=null;
		float[][] rotation=null;
		if(pivotObj instanceof FreeRotateable && ((Cursor3D.me.regionValidW>1) && (Cursor3D.me.regionValidH>1)) &&
				(currentAxesMode==Axes.X
				|| currentAxesMode==Axes.LOCAL_X
				|| currentAxesMode==Axes.Y
				|| currentAxesMode==Axes.LOCAL_Y
				|| currentAxesMode==Axes.Z
				|| currentAxesMode==Axes.LOCAL_Z
					)){
			// Reference axes come from the snapshot when one exists, so the alignment is computed
			// from the starting orientation each frame instead of compounding.
			if(inverseTransformationOp!=null){
				int c=0;
				for(Integer objectIndex:selectedIndices){
					Placeable p=worldObjects.get(objectIndex).a;
					if(p==pivotObj){
						refX=inverseTransformationOp.getTransformationData(c).x;
						refY=inverseTransformationOp.getTransformationData(c).y;
						refZ=inverseTransformationOp.getTransformationData(c).z;
						break;
					}
					c++;
				}
			}else{
				refX=((FreeRotateable)pivotObj).getXVector();
				refY=((FreeRotateable)pivotObj).getYVector();
				refZ=((FreeRotateable)pivotObj).getZVector();
			}
			V3D pivotRef;
			// Global modes align the axis itself and local modes align its reverse, so the same
			// key picks either direction of the object's axis.
			if(currentAxesMode==Axes.X){
				pivotRef=refX;
			}else if(currentAxesMode==Axes.LOCAL_X){
				pivotRef=refX.clone().reverse();
			}else if(currentAxesMode==Axes.Y){
				pivotRef=refY;
			}else if(currentAxesMode==Axes.LOCAL_Y){
				pivotRef=refY.clone().reverse();
			}else if(currentAxesMode==Axes.Z){
				pivotRef=refZ;
			}else{
				pivotRef=refZ.clone().reverse();
			}
			V3D[][] region=Cursor3D.me.getRegion(GFX.gl);
			V3D surfNormal;
			if(Cursor3D.me.regionValidW==3 && Cursor3D.me.regionValidH==3){
				V3D vA=new V3D();
				V3D vB=new V3D();
				vA.add(region[2][0]).add(region[2][1]).add(region[2][2]).add(region[1][0]).add(region[1][1]).add(region[1][2]);
				// Rows 1 and 2 of the 3x3 region are summed against row 0 counted twice, giving a
				// rough gradient along the first index.
				vA.sub(region[0][0]).sub(region[0][1]).sub(region[0][2]).sub(region[0][0]).sub(region[0][1]).sub(region[0][2]);
				// vB plays the same role along the second index: columns 1 and 2 summed against
				// column 0 counted twice. The cross product of the two gradients estimates the
				// surface normal.
				vB.add(region[0][2]).add(region[1][2]).add(region[2][2]).add(region[0][1]).add(region[1][1]).add(region[2][1]);
				vB.sub(region[0][0]).sub(region[1][0]).sub(region[2][0]).sub(region[0][0]).sub(region[1][0]).sub(region[2][0]);
				surfNormal=vB.setCross(vA);
			}else{
				//Rougher, less accurate, faster formula for bigger regions:
				int x0=Cursor3D.me.regionValidX0;
				int y0=Cursor3D.me.regionValidY0;
				int x1=x0+Cursor3D.me.regionValidW-1;
				int y1=y0+Cursor3D.me.regionValidH-1;
				V3D ref00=region[y0][x0];
				V3D ref10=region[y0][x1];
				V3D ref01=region[y1][x0];
				V3D ref11=region[y1][x1];
				// Larger regions use the cross product of the two diagonals between the corners of
				// the valid area.
				V3D c1100=ref11.clone().sub(ref00);
				V3D c0110=ref01.clone().sub(ref10);
				surfNormal=c1100.setCross(c0110);
			}
			// Rotating by minus the angle about the cross of normal and reference carries the
			// reference axis onto the normal; an angle of 0 builds no rotation.
			float angle=(float) surfNormal.angle(pivotRef);
			if(angle>0){
				V3D axis=surfNormal.setCross(pivotRef).normalize();
				rotation=Calc.makeEulerMatrix(axis.toFloat(),-angle);
			}
		}
		int c=0;
		for(Integer objectIndex:selectedIndices){
			Placeable p=worldObjects.get(objectIndex).a;
			int mask=1;//1=pos;
			// Without a snapshot, as in initial placement, each selected object is put at the
			// cursor itself; with one, the snapshot position moves by the cursor offset and, when
			// aligning, is first rotated about the pivot.
			if(inverseTransformationOp==null){
				p.getPosition().set(Cursor3D.me.getCursorPos(GFX.gl));
			}else{
				if(rotation==null){
					V3D start=inverseTransformationOp.getTransformationData(c).pos;
					p.getPosition().set(start).add(rawTranslationOffset);
				}else{
					V3D start=inverseTransformationOp.getTransformationData(c).pos;
					V3D offset=start.clone().sub(pivot);
					Calc.rotationMatrixPostMultiplyOpt(rotation, offset.p);
					p.getPosition().set(pivot).add(offset).add(rawTranslationOffset);
				}
			}
			// Snapping first pushes the point half a grid step toward the camera, so rounding
			// favours the grid point on the camera's side of the surface.
			if(mapSettings.snap.get() && mapSettings.snapSize.get()>0){//Grid Snap:
				V3D camDir=Camera.me.pos.clone().sub(p.getPosition()).normalize();
				p.getPosition().add(camDir, mapSettings.snapSize.get()/2);
				correctToGrid(p.getPosition());
			}
			// Axes are restored from the snapshot before rotating, then flag 4 is added to the
			// mask.
			if(rotation!=null && p instanceof FreeRotateable){
				V3D objX=((FreeRotateable)p).getXVector();
				V3D objY=((FreeRotateable)p).getYVector();
				V3D objZ=((FreeRotateable)p).getZVector();
				if(inverseTransformationOp!=null){
					objX.set(inverseTransformationOp.getTransformationData(c).x);
					objY.set(inverseTransformationOp.getTransformationData(c).y);
					objZ.set(inverseTransformationOp.getTransformationData(c).z);
				}
				Calc.rotationMatrixPostMultiplyOpt(rotation, objX.p);
				Calc.rotationMatrixPostMultiplyOpt(rotation, objY.p);
				Calc.rotationMatrixPostMultiplyOpt(rotation, objZ.p);
				mask|=1<<2;//set bit
			}
			p.transformationChanged((byte)mask);
			c++;
		}
	}

	/**
	 * Snaps each coordinate when grid snapping is on with a positive size; a size of 0 or less
	 * leaves the position alone, which also keeps the division below away from zero.
	 */
	private void correctToGrid(V3D position) {
		if(mapSettings.snap.get() && mapSettings.snapSize.get()>0){//Grid Snap:
			position.set(
					correctToGrid(position.x()),
					correctToGrid(position.y()),
					correctToGrid(position.z())
					);
		}
	}

	/**
	 * Rounds to the nearest multiple of the snap size with halves going up: with size 16, 23
	 * becomes 16, while 24 and 25 become 32.
	 */
	private double correctToGrid(double d) {
		return Math.round(d/mapSettings.snapSize.get())*mapSettings.snapSize.get();
	}
	
	
	/**
	 * Status text for the current value. In rotation it shows degrees, converted from radians with
	 * a single-precision 180/PI factor or taken from the typed text, followed by the radian value
	 * in parentheses; otherwise the typed text or the raw value.
	 */
	private String numericalValueString(double literalvalue){
		if(currentTransformation==Trans.ROTATION){
			String degrees;
			if(numberInput==null) degrees=(threeDecimal.format(literalvalue*57.295780181884766));
			else degrees=((numberNegative?"-":"")+numberInput);
			return degrees+"\u00ef\u00bf\u00bd("+literalvalue+")";
		}else{
			if(numberInput==null) return String.valueOf(literalvalue);
			else return ((numberNegative?"-":"")+numberInput);
		}
	}
	
	
	/**
	 * Resets per-gesture input (start mouse, axis mode, depth placement, translationOnly, typed
	 * number, box select flags) and, for placement and transform modes, recomputes the pivot.
	 * FIRST_SELECTED and LAST_SELECTED copy one object's position; the other modes average, so
	 * positions (0,0,0) and (4,2,0) give (2,1,0).
	 */
	private void setPivot(){
		boxSelectStarted=false;
		boxSelectCircle=false;
		mouseStartX=IOH.mouseX();
		mouseStartY=IOH.mouseY();
		currentAxesMode=Axes.VIEW;useDepthBuffer=false;
		translationOnly=false;
		numberInput=null;
		numberNegative=false;
		if(currentTransformation==Trans.INITIAL_PLACEMENT || currentTransformation==Trans.TRANSLATION ||
				currentTransformation==Trans.SCALE || currentTransformation==Trans.ROTATION ){
			if(settings.pivotMode.get()==Pivot.FIRST_SELECTED){
				pivot.set(worldObjects.get(selectedIndices.first()).a.getPosition());
			}else if(settings.pivotMode.get()==Pivot.LAST_SELECTED){
				pivot.set(worldObjects.get(selectedIndices.last()).a.getPosition());
			}else{//Mean of all selected positions
				pivot.set(V3D.ZERO);
				for(Integer selIndex:selectedIndices){
					pivot.add(worldObjects.get(selIndex).a.getPosition());
				}
				pivot.multiply(1./((double)selectedIndices.size()));
			}
		}
		editorUI.message("Reset");
	}
	

	/**
	 * Mask of what the snapshot records for the current mode. Translation also records flag 4, the
	 * flag projectionTransform raises when it turns objects toward a surface, so cancelling
	 * restores their axes. Scale and rotation add flag 1 when positions move about a shared pivot;
	 * METADATA records 0x40.
	 */
	private void setInverseTransformations() {
		byte mask=0;
		if(currentTransformation==Trans.TRANSLATION){
			mask|=5;
		}else if(currentTransformation==Trans.SCALE){
			if(settings.pivotMode.get()!=Pivot.INDIVIDUAL_ORIGINS) mask|=1;
			mask|=2;
		}else if(currentTransformation==Trans.ROTATION){
			if(settings.pivotMode.get()!=Pivot.INDIVIDUAL_ORIGINS) mask|=1;
			mask|=4;
		}else if(currentTransformation==Trans.METADATA){
			mask|=0x40;
		}
		setInverseTransformations(mask);
	}

	/**
	 * Snapshots the selection in selectedIndices order, which later loops rely on when they index
	 * the snapshot with a running counter.
	 */
	private void setInverseTransformations(byte mask) {
		Integer[] selected = new Integer[selectedIndices.size()];
		selectedIndices.toArray(selected);
		Placeable[] objects = getSelectedObjects();
		inverseTransformationOp = new Operation.Transformation(selected, objects, mask);
	}

	
	/**
	 * Switching on resets the objects to their start state, stores the player position, hands the
	 * camera to editor control, shows the UI and restarts the model refresh server. Switching off
	 * drops pending work, cancels the transformation, saves the map under its current name,
	 * records it as the default map, returns camera and controls to the player and restarts play
	 * at the initial checkpoint.
	 */
	private void toggleEditingEnabled() {
		editingEnabled=!editingEnabled;
		if(editingEnabled){
			resetInstances();
			dumpPlayerPosition(Player.me.pos);
			IOH.disableRelativeMouse(null);
			Camera.me.setTarget(Player.me);
			Camera.me.setTargetMode(-1, Player.me.z);
			Camera.me.setMovementMode(-1, true, null);
			Camera.me.setPivotXDist(Camera.me.pos.distance(Camera.me.getTarget().pos));
			Main.moveFrame(-editorUI.getMinimumWindowWidth()/2, 0);
			World.me.applyMood();
			editorUI.enable(mapSettings, getPivotObject(), getCheckpointNames());
			editorClosed=false;
			Audio.stopMusic(0);
			
			if(objRefreshServer!=null){
				objRefreshServer.join();
			}
			objRefreshServer = new ObjRefreshServer();
			objRefreshServer.start();
			
			MouseFading.mouseEvent();
		}else{
			// Pending instantiations and queued runnables are dropped so none of them run when the
			// editor opens again.
			objRefreshServer.stop();
			nextInstantiation = null;
			eventQueue.clear();
			endCurrentTransformation(true);
			editorUI.disable();
			editorClosed=true;
			Main.window.requestFocus();
			String mapName = World.me.getCurrentMapData().name;
			// A map without a name is saved under the name null.
			if(mapName == null) mapName = "null";
	
			// Saving comes after endCurrentTransformation, so a half-finished transformation has
			// already been put back to its snapshot and is not written.
			saveMap(mapName);
			dumpDefaultMap(mapName);
			Main.moveFrame(editorUI.getMinimumWindowWidth()/2, 0);
			Player.me.resetControls();
			IOH.enableRelativeMouse();
			Camera.me.setTarget(Player.me);
			Camera.me.setTargetMode(0, V3D.Z);
			Camera.me.setMovementMode(0, true,
					(Camera.me.pos.clone().sub(Player.me.pos)).normalize().multiply(Camera.me.getMaxDist()).add(Player.me.pos));
			Root.gotoCheckpoint(null, null, null, null, World.me.getCurrentMapData().name, World.me.getCurrentMapData().initialCheckpointName, 0,null);
		}
	}

	/**
	 * Brings the world back to edit state: listeners get PRE_RESET, each object and its mixins are
	 * reset and given SECTION_MASK_ALL, global systems and particles are reset, the player is
	 * hidden without controls, and selected objects have their batched render units switched off
	 * again. Section lists, barriers and group lists become null until startInstances rebuilds
	 * them.
	 */
	private void resetInstances() {
		for(EditorListener l:getEditorListeners()){
			l.editorEvent(EditorListener.EditorEvent.PRE_RESET);
		}
		for(Triplet<Placeable, Constructor<?>, Object[]> p:worldObjects){
			if(p.a instanceof StartResettable){
				((StartResettable) p.a).reset();
			}
			if(p.a instanceof Entity && ((Entity) p.a).hasMixins()){
				for(Entity m:((Entity) p.a).getMixins()){
					if(m instanceof StartResettable){
						((StartResettable) m).reset();
					}
				}
			}
			p.a.setSectionMask(SECTION_MASK_ALL);
		}
		AttackTarget.worldReset();
		if(Dialogue.currentDialogue!=null){
			Dialogue.currentDialogue.destroy();
		}
		ExtrasManager.me.reset();
		for(Entity e:Scene.getInstances()){
			if(e instanceof Particle && !e.isDestroyed()){
				e.destroy();
			}
		}
		SkyBox.me.reset();
		Camera.me.reset();
		Overlay.me.reset();
		World.me.reset();
		Player.me.reset();
		Player.me.setSectionMask(SECTION_MASK_ALL);
		Player.me.controls=false;
		Player.me.visible=false;
		for(Integer selIndex:selectedIndices){
			notifySelect(worldObjects.get(selIndex).a, true);
		}
		caveLinkablesBySectionID=null;
		barriers=null;
		groupObjects=null;
		instancesStarted=false;
		World.me.updateSurfaceHidden(mapSettings.hideSurface.get());
		for(EditorListener l:getEditorListeners()){
			l.editorEvent(EditorListener.EditorEvent.POST_RESET);
		}
	}

	
	/**
	 * Writes x, y and z on three lines; failures are printed and the writer is closed in finally.
	 */
	public static void dumpPlayerPosition(V3D pos){
		System.out.println("Saving default player position: "+pos);
		PrintWriter pw=null;
		try{
			File f=new File("res/generated/defaultPlayerPosition.txt");
			pw=new PrintWriter(f);
			pw.println(pos.x());
			pw.println(pos.y());
			pw.println(pos.z());
		}catch(Exception e){
			System.err.println("Error: Could not save default player position");
			e.printStackTrace();
		}finally{
			Calc.forceClose(pw);
		}
	}
	/**
	 * Without a readable file the fallback is the centre of the height-map grid with z raised by
	 * 0xFFFFFF, or the origin when there is no grid. The three values are set together after all
	 * of them parse, so a short or malformed file keeps the fallback rather than a partial
	 * position.
	 */
	public static V3D readDefaultPlayerPosition(){
		BufferedReader br=null;
		V3D ret=new V3D();
		HeightMap[][] g = World.me.getCurrentHeightMapGrid();
		if(g!=null){
			ret.set(g[0][0].pos)
			.add(World.me.getMapGridWidth()*g[0][0].getMapWidth()/2., World.me.getMapGridHeight()*g[0][0].getMapHeight()/2., 0xFFFFFF);
		}
		try{
			File f=new File("res/generated/defaultPlayerPosition.txt");
			br=new BufferedReader(new FileReader(f));
			String readX=br.readLine();
			String readY=br.readLine();
			String readZ=br.readLine();
			ret.set(Double.parseDouble(readX),Double.parseDouble(readY),Double.parseDouble(readZ));
			System.out.println("Default player position is: "+ret);
		}catch (Exception e) {
			System.out.println("Could not read default player position, using: "+ret);
		}finally{
			Calc.forceClose(br);
		}
		return ret;
	}
	/**
	 * Stores the map name that loadDefaultMap later returns.
	 */
	public static void dumpDefaultMap(String name){
		System.out.println("Setting default map: "+name);
		PrintWriter pw=null;
		try{
			File f=new File("res/defaultMap.txt");
			pw=new PrintWriter(f);
			pw.println(name);
		}catch(Exception e){
			System.err.println("Error: Could not save default map");
			e.printStackTrace();
		}finally{
			Calc.forceClose(pw);
		}
	}
	/**
	 * Returns empty when the file cannot be read; a file with no lines yields null from readLine.
	 */
	public static String loadDefaultMap(){
		BufferedReader br=null;
		String ret="empty";
		try{
			File f=new File("res/defaultMap.txt");
			br=new BufferedReader(new FileReader(f));
			ret=br.readLine();
			System.out.println("Default map is: "+ret);
		}catch (Exception e) {
			System.out.println("Could not read default map, using: "+ret);
		}finally{
			Calc.forceClose(br);
		}
		return ret;
	}
	
	
	/**
	 * Applies op and records it as a new undo entry without appending it to the previous one.
	 */
	public boolean execute(Operation op, Operation inverse, String message, boolean autoStoreState){
		return execute( op, inverse, message, true, autoStoreState, false);
	}
	
	/**
	 * Records the entry at undoListPosition: the stored selection, message, inverse and forward
	 * op, plus a step count. The op is applied only when execute is true; callers pass false when
	 * they have already changed the objects. On success the position advances and the next slot is
	 * cleared, discarding redo history. An exception clears this slot's ops and message, restores
	 * the stored selection and returns false.
	 */
	public boolean execute(Operation op, Operation inverse, String message, boolean execute, boolean autoStoreState, boolean appendLastOperation){
		StateInfo oldState=null;
		try {
			if(autoStoreState) storeState();
			assert stateList[undoListPosition]!=null;
			// oldState lets the finally block notify the UI only when the selection differs from
			// before the operation.
			oldState=stateList[undoListPosition];
			undoStringList[undoListPosition]=message;
			undoList[undoListPosition]=inverse;
			redoList[undoListPosition]=op;
			// Appending shares the previous entry's counter and increments it: three appended
			// steps end with a shared count of 3, so one undo reverts all three.
			if(appendLastOperation && undoListPosition>0){
				undoCountList[undoListPosition]=undoCountList[undoListPosition-1];
				undoCountList[undoListPosition].value++;
			}else{
				undoCountList[undoListPosition]=new MutableInteger(1);
			}
			if(execute) op.apply(this);
			undoListPosition++;
			// At capacity every array shifts left by one and the oldest entry is lost; the
			// position returns to 127.
			if(undoListPosition>=undoList.length){
				for(int i=0;i<undoList.length-1;i++){
					undoList[i]=undoList[i+1];
					redoList[i]=redoList[i+1];
					stateList[i]=stateList[i+1];
					undoStringList[i]=undoStringList[i+1];
					undoCountList[i]=undoCountList[i+1];
				}
				undoListPosition--;
			}else{
				undoList[undoListPosition]=null;
				redoList[undoListPosition]=null;
				undoStringList[undoListPosition]=null;
				undoCountList[undoListPosition]=null;
				// Clearing the state after the new slot makes redo's guard fail, so older redo
				// entries become unreachable.
				if(undoListPosition<undoList.length-1){
					stateList[undoListPosition+1]=null;
				}
			}
			editorUI.message(message);
		} catch (Exception e) {
			System.err.println("Could not complete the operation!");
			editorUI.message("Operation failed! "+e.getMessage());
			e.printStackTrace();
            // The slot's operations and message are cleared and the selection stored before the
            // attempt is reapplied.
            undoList[undoListPosition]=null;//Reset everything to initial state.
            redoList[undoListPosition]=null;
            undoStringList[undoListPosition]=null;
            applyState();
            return false;
		}finally{
			if(oldState==null || !oldState.matchesSelection(selectedIndices)){
				editorUI.selectionChanged(getPivotObject(), getCheckpointNames());
			}
		}
		return true;
	}
    
    /**
     * Undo the last {@code maxSteps} operations.
     * 
     * @param maxSteps The number of operations to undo
     */
    private void undo(int maxSteps)
    {
        // Captured before anything changes so the finally block can tell whether the selection
        // differs.
        final StateInfo oldState = new StateInfo(selectedIndices, mapSettings.activeObjectGroup.get());

        try
        {
            // An active transformation is cancelled first, so its objects are back at their
            // snapshot before history is replayed.
            endCurrentTransformation(true);
            
            if (undoListPosition > 0)
            {
                // The current selection is stored at the current slot for redo, then the position
                // steps back, the inverse runs, and the selection stored before that operation is
                // reapplied.
                storeState();
                
                undoListPosition--;
                
                undoList[undoListPosition].apply(this);

                applyState();
                editorUI.message("Undo: " + undoList[undoListPosition]);
                
                /* Do again? */
                if (maxSteps > 1)
                {
                    // Recursion handles chained entries; each level compares and notifies the UI
                    // in its own finally block.
                    undo(maxSteps-1);
                }
            }
        }
        catch (Operation.OperationFailedException e)
        {
            System.err.println("Could not undo!");
            editorUI.message("Undo failed! " + e.getMessage());
            e.printStackTrace();
            // On failure the position moves back to where it was before this step.
            undoListPosition++;
            applyState();
        }
        finally
        {
            if (oldState == null || !oldState.matchesSelection(selectedIndices))
                editorUI.selectionChanged(getPivotObject(), getCheckpointNames());
        }
    }

    /**
     * Undo the last operation.
     */
    private void undo()
    {
        // The count of the last recorded entry decides how many steps one undo covers.
        if (undoListPosition > 0 && undoCountList[undoListPosition-1] != null)
        {
            undo(undoCountList[undoListPosition-1].value);
        }
    }
    
    /**
     * Redo the last {@code maxSteps} operations.
     * 
     * @param maxSteps The number of operations to redo
     */
    private void redo(int maxSteps)
    {
        // Selection stored at the current slot, compared in finally to decide whether the UI needs
        // an update.
        final StateInfo oldState = stateList[undoListPosition];
        
        try
        {
            endCurrentTransformation(true);

            // Replays only if the slot holds both operations and a stored state exists after it,
            // which execute clears for the newest entry.
            if (undoListPosition < undoList.length-1 &&
                undoList[undoListPosition] != null && redoList[undoListPosition] != null &&
                stateList[undoListPosition+1] != null)
            {
                // Stores the current selection, applies the forward op, advances and reapplies the
                // selection stored after that operation.
                storeState();
                
                redoList[undoListPosition].apply(this);
                editorUI.message("Redo: " + redoList[undoListPosition]);
                undoListPosition++;
                applyState();

                /* Do again? */
                if (maxSteps > 1)
                {
                    redo(maxSteps-1);
                }
            }
        }
        catch (Operation.OperationFailedException e)
        {
            System.err.println("Could not redo!");
            editorUI.message("Redo failed! " + e.getMessage());
            e.printStackTrace();
            applyState();
        }
        finally
        {
            if (oldState == null || !oldState.matchesSelection(selectedIndices))
                editorUI.selectionChanged(getPivotObject(), getCheckpointNames());
        }
    }

    /**
     * Redo the last operation.
     */
    private void redo()
    {
        // The count of the next entry decides how many steps one redo covers.
        if (undoListPosition < undoList.length &&
            undoCountList[undoListPosition] != null)
        {
            redo(undoCountList[undoListPosition].value);
        }
    }
    
    /**
     * Snapshot of the selected indices and active object group at the current undo position.
     */
    public void storeState()
    {
        stateList[undoListPosition] = new StateInfo(selectedIndices, mapSettings.activeObjectGroup.get());
    }
    
    /**
     * Restores the selection and active group stored at the current position.
     */
    private void applyState()
    {
        stateList[undoListPosition].apply(this);
    }
    
    /**
     * Picks the object whose projected position lies nearest the mouse, within 16 pixels, among
     * selected objects and objects of the visible group inside the screen and depth range. Objects
     * at exactly the same distance, such as stacked ones, are collected and resolved so repeated
     * clicks cycle through them.
     */
    private void chooseHighlightedObject()
    {
        if (!IOH.isRelativeMouse())
        {
            double minDist = Double.MAX_VALUE;
            Queue<Placeable> closest = new LinkedList<Placeable>();
            V3D v = new V3D();
            for (int objectIndex = 0; objectIndex < worldObjects.size(); objectIndex++)
            {
                Triplet<Placeable, Constructor<?>, Object[]> p = worldObjects.get(objectIndex);
                boolean selected = isSelected(objectIndex);
                // Selected objects stay pickable even when their group is filtered out or they
                // fall outside the depth range.
                boolean groupVisible = !isObjectGroupFiltered(objectIndex);
                if (selected || groupVisible)
                {
                    Scene.particlePositionLinear(p.a.getPosition(), v);
                    if (Overlay.isInScreenBoundsLinear(v) && (selected || (groupVisible && !this.isRangeFilteredLinear(v))))
                    {
                        final double d = Calc.dist(v.x(), v.y(), IOH.mouseX(), IOH.mouseY());
                        if (d < minDist)
                        {
                            minDist = d;
                            closest.clear();
                        }
                        // Ties join the queue; a strictly nearer object clears it first.
                        if (d == minDist)
                        {
                            closest.add(p.a);
                        }
                    }
                }
            }
            
            if (minDist < 16)
            {
                assert !closest.isEmpty();
                if (closest.size() == 1)
                {
                    highlightedObject = closest.poll();
                }
                else
                {
                    Placeable[] candidates = new Placeable[closest.size()];
                    closest.toArray(candidates);
                    closest = null;
                    // Highest ID among the candidates that are already selected
                    long highestSelectedID = -1;
                    // The choice is the smallest ID above the highest selected candidate's ID, or
                    // the smallest ID overall when none is above it. With IDs 3, 7 and 9 and 7
                    // selected the pick is 9; with 9 selected it wraps to 3. Without a selected
                    // candidate the first one found wins.
                    for (Placeable p : candidates)
                    {
                        if (isSelected(p) && p.getID() > highestSelectedID)
                        {
                            highestSelectedID = p.getID();
                        }
                    }
                    highlightedObject = candidates[0];
                    if (highestSelectedID != -1)
                    {
                        // Choose by object ID relative to the highest selected candidate
                        for (int i = 1; i < candidates.length; i++)
                        {
                            Placeable c = candidates[i];
                            if (highlightedObject.getID() > highestSelectedID)
                            {
                                if (c.getID() > highestSelectedID && c.getID() < highlightedObject.getID())
                                {
                                    highlightedObject = c;
                                }
                            }
                            else if (c.getID() > highestSelectedID || c.getID() < highlightedObject.getID())
                            {
                                highlightedObject = c;
                            }
                        }
                    }
                }
            }
            else
            {
                highlightedObject = null;
            }
        }
        else
        {
            highlightedObject = null;
        }
    }
    
    /**
     * True for a selected object while initial placement or translation moves it.
     */
    public boolean isBeingRepositioned(Object t)
    {
        if (isSelected(t) && (currentTransformation == Trans.INITIAL_PLACEMENT ||
                              currentTransformation == Trans.TRANSLATION))
        {
            return true;
        }
        return false;
    }

    /**
     * Resolves the object to its list index first; an unknown object counts as not selected.
     */
    public boolean isSelected(Object t)
    {
        int index = indexOf(t);

        if (index >= 0)
        {
            return selectedIndices.contains(index);
        }
        return false;
    }

    public boolean isSelected(int objectIndex)
    {
        return selectedIndices.contains(objectIndex);
    }
    
    public boolean isSelectedOrHighlighted(Object t)
    {
        if (isHighlighted(t))
        {
            return true;
        }
        return isSelected(t);
    }

    /**
     * A mixin counts as highlighted when its parent is; both a Placeable and its Triplet are
     * accepted.
     */
    public boolean isHighlighted(Object t)
    {
        if (t instanceof Entity && ((Entity)t).getMixinParent() != null)
        {
            return isHighlighted(((Entity)t).getMixinParent());
        }
        if (t instanceof Placeable && highlightedObject == t)
        {
            return true;
        }
        if (t instanceof Triplet && highlightedObject == ((Triplet<?, ?, ?>)t).a)
        {
            return true;
        }
        return false;
    }

    /**
     * @return True if the object is not 'filtered' (i.e. hidden) at the given point. Does not take into account
     * whether or not the object is already selected
     */
    public boolean isSelectableLinear(Placeable p, V3D windowCoordinates)
    {
        // With the selectability limit on, points outside the screen cannot be selected.
        if (mapSettings.selectabilityLimit.get() && !Overlay.isInScreenBoundsLinear(windowCoordinates))
        {
            return false;
        }
        return !isFilteredLinear(p, windowCoordinates);
    }
    
    /**
     * @return True if the given object is excluded from the active object group.
     */
    private boolean isObjectGroupFiltered(Placeable p)
    {
        // An empty active group name, or a name with no matching group, filters nothing; otherwise
        // membership is checked by list index.
        if (mapSettings.objectGroupFilter.get() && !mapSettings.activeObjectGroup.get().equals(""))
        {
            // < 0 implies the object is filtered as it is not included in the active object group
            final ObjectGroup group = mapSettings.objectGroupRoot.getGroupMap().get(mapSettings.activeObjectGroup.get());
            if (group != null)
            {
                final int objectIndex = indexOf(p);
                return !group.containsObjectID(objectIndex);
            }
        }
        return false;
    }
    
    /**
     * Same test by index, skipping the indexOf lookup.
     */
    private boolean isObjectGroupFiltered(int objectIndex)
    {
        if (mapSettings.objectGroupFilter.get() && !mapSettings.activeObjectGroup.get().equals(""))
        {
            final ObjectGroup group = mapSettings.objectGroupRoot.getGroupMap().get(mapSettings.activeObjectGroup.get());
            if (group != null)
            {
                return !group.containsObjectID(objectIndex);
            }
        }
        return false;
    }
    
    private boolean isRangeFilteredLinear(V3D windowCoordinates)
    {
        return !isInDepthRangeLinear(windowCoordinates.z());
    }
    
    /**
     * Depth range is checked first, then group membership.
     */
    public boolean isFilteredLinear(Placeable p, V3D windowCoordinates)
    {
        if (isRangeFilteredLinear(windowCoordinates))
        {
            return true;
        }
        
        return isObjectGroupFiltered(p);
    }
    
    /**
     * Selected objects pass regardless of filters.
     */
    public boolean isSelectableOrSelectedLinear(Placeable p, V3D windowCoordinates)
    {
        if (isSelected(p))
        {
            return true;
        }
        return isSelectableLinear(p, windowCoordinates);
    }
    
    /**
     * @param index
     * @return A direct reference to the object
     */
    public Placeable getObject(int index)
    {
        // Throws IndexOutOfBoundsException for an index outside the list.
        return worldObjects.get(index).a;
    }
    
    /**
     * @return The total number of objects
     */
    public int getNumObjects()
    {
        return worldObjects.size();
    }

    public boolean hasObjectGroup(String groupName)
    {
        return mapSettings.objectGroupRoot.getGroupMap().containsKey(groupName);
    }
    
    /**
     * Returns the objects of the given group; <b>do not modify</b>.
     */
    public List<Placeable> getObjectsInGroup(String groupName)
    {
        // groupObjects exists only between startInstances and the next resetInstances; otherwise a
        // warning trace is printed and an empty list returned.
        if (groupObjects == null)
        {
            new Throwable("Warning: Cannot call this method in edit mode").printStackTrace();
            return Collections.emptyList();
        }
        List<Placeable> list = groupObjects.get(groupName);
        if (list == null)
        {
            new Throwable("Warning: No such group: \"" + groupName + "\"").printStackTrace();
            return Collections.emptyList();
        }
        return list;
    }

    /**
     * Returns the groups (and corresponding objects) <b>do not modify</b>.
     */
    public Map<String, List<Placeable>> getObjectGroups()
    {
        if (groupObjects == null)
        {
            new Throwable("Warning: Cannot call this method in edit mode").printStackTrace();
            return Collections.emptyMap();
        }
        return groupObjects;
    }

    /** Also marks the barriers as untraversed */
    public void markCaveLinkablesAsUntraversed()
    {
        // Needs the lists built by startInstances; after resetInstances they are null.
        for (int j = 0; j < caveLinkablesBySectionID.size(); j++)
        {
            ArrayList<CaveLinkable> list = caveLinkablesBySectionID.get(j);
            for (int i = 0; i < list.size(); i++)
            {
                list.get(i).setTraversed(false);
            }
        }
        for (CaveLinkable n : barriers)
        {
            n.setTraversed(false);
        }
    }

    public List<CaveLinkable> getCaveLinkablesForSection(int sectionID)
    {
        // Section 0 holds the surface cave objects; the returned list is read-only.
        return Collections.unmodifiableList(caveLinkablesBySectionID.get(sectionID));
    }

    public Set<CaveLinkable> getBarriers()
    {
        return Collections.unmodifiableSet(barriers);
    }

    /**
     * Get the object with the given name.
     *
     * @param name The name of the required object, as would be returned by this object's {@link Placeable#getName()}
     * method
     *
     * @return The object with the given name, or null if there is none.
     */
    public Placeable getObject(String name)
    {
        // The cached index is trusted only after the name at that index is confirmed; otherwise a
        // linear scan runs and a hit is cached.
        final Integer index = nameToIndexCache.get(name);
        if (index != null && index < worldObjects.size())
        {
            Triplet<Placeable, Constructor<?>, Object[]> p = worldObjects.get(index);
            if (name.equals(p.a.getName()))
            {
                return p.a;
            }
        }

        for (int i = 0; i < worldObjects.size(); i++)
        {
            Triplet<Placeable, Constructor<?>, Object[]> p = worldObjects.get(i);
            if (p.a.getName().equals(name))
            {
                nameToIndexCache.put(name, i);
                return p.a;
            }
        }
        return null;
    }

    /**
     * Warning: May return first index equal to {@code t} even though the instance used to reference at this index was
     * {@code ==} discarded
     *
     * @param t
     * @return The index of the given instance in {@link #worldObjects}, or -1 if it cannot be found.
     */
    public int indexOf(Object t)
    {
        // Mixins resolve to their parent's index. Cached indices are confirmed by identity before
        // use, a cached -1 is returned as is, and misses fall back to List.indexOf and then an
        // equals scan over the instances, with the result, found or not, cached.
        if (t instanceof Entity && ((Entity)t).getMixinParent() != null)
        {
            return indexOf(((Entity)t).getMixinParent());
        }
        Placeable p;
        if (t instanceof Placeable)
        {
            p = (Placeable)t;
        }
        else if (t instanceof Triplet &&
                ((Triplet<?, ?, ?>)t).a instanceof Placeable)
        {
            p = (Placeable)(((Triplet<?, ?, ?>)t).a);
        }
        else
        {
            return -1;
        }
        Integer cached = indexCache.get(p);
        if (cached != null)
        {
            if (cached == -1)
            {
                return cached;
            }
            else if (cached < worldObjects.size() && worldObjects.get(cached).a == p)
            {
                return cached;
            }
        }
        int index = worldObjects.indexOf(t);
        if (index >= 0)
        {
            indexCache.put(p, index);
            return index;
        }
        // Identity has changed!
        for (int i = 0; i < worldObjects.size(); i++)
        {
            if (worldObjects.get(i).a.equals(p))
            {
                indexCache.put(p, i);
                return i;
            }
        }
        // Not found
        indexCache.put(p, -1);
        return -1;
    }

    public boolean isEditingEnabled()
    {
        return editingEnabled;
    }

    public boolean isInstancesStarted()
    {
        return instancesStarted;
    }

    /**
     * Commits or, with cancel set, abandons the active mode, then returns to NONE and unlocks the
     * UI parameters.
     */
    public void endCurrentTransformation(boolean cancel)
    {
        assert currentTransformation != null;
        if (currentTransformation == Trans.LINK)
        {
            // Finish link/unlink.
            try
            {
                // Problems in link mode are reported as messages and leave links unchanged.
                if (!cancel)
                {
                    final Placeable pivot = getPivotObject();
                    if (highlightedObject == null)
                    {
                        throw new IllegalArgumentException("No highlighted object");
                    }
                    else if (!(pivot instanceof Linkable))
                    {
                        throw new IllegalArgumentException("Pivot object " + pivot + " does not support linking");
                    }
                    else if (!(highlightedObject instanceof Linkable))
                    {
                        throw new IllegalArgumentException("Highlighted object " + highlightedObject + " does not support linking");
                    }
                    else if (pivot == highlightedObject)
                    {
                        throw new IllegalArgumentException("Cannot link object to itself!");
                    }
                    final Linkable a, b;
                    // Determine which object is which
                    if (linkReverse)
                    {
                        b = (Linkable)pivot;
                        a = (Linkable)highlightedObject;
                    }
                    else
                    {
                        a = (Linkable)pivot;
                        b = (Linkable)highlightedObject;
                    }
                    // Snapshot for later
                    final Operation.LinkOperation invOp = new Operation.LinkOperation(a, b);
                    final Linkable[] existingLinksA = a.getLinks();
                    final Linkable[] existingLinksB = b.getLinks();
                    // Add/break and generate forward op + text
                    final boolean breakLink;
                    // An existing link from a to b is broken; otherwise one is added.
                    if (existingLinksA != null &&
                            Arrays.asList(existingLinksA).contains(b))
                    {
                        breakLink = true;
                        a.breakLink(b);
                    }
                    else
                    {
                        breakLink = false;
                        a.addLink(b);
                    }
                    // Notify
                    a.transformationChanged((byte)32);
                    // b is notified only when its own link list changed as a side effect.
                    if (!Arrays.equals(existingLinksB, b.getLinks()))
                    {
                        b.transformationChanged((byte)32);
                    }

                    final Operation.LinkOperation op = new Operation.LinkOperation(a, b);
                    // The change is already applied, so execute records it without running op
                    // again.
                    execute(op,
                            invOp,
                            (breakLink ? "Broke link from " : "Linked ") + pivot + " to " + highlightedObject,
                            false,
                            true,
                            false);
                }
            }
            catch (IllegalArgumentException e)
            {
                editorUI.message(e.getMessage());
            }
        }
        else if (currentTransformation == Trans.BOXSELECT)
        {
            if (!cancel)
            {
                final Condition2D tester;
                if (boxSelectCircle)
                {
                    // Circle select uses the drag distance as the radius around the start point;
                    // box select uses strict bounds, so points on an edge are outside.
                    final double r = Calc.dist(mouseStartX, mouseStartY, IOH.mouseX(), IOH.mouseY());
                    tester = new Condition2D()
                    {
                        @Override
                        public boolean test(double x, double y)
                        {
                            if (Calc.dist(mouseStartX, mouseStartY, x, y) < r)
                            {
                                return true;
                            }
                            return false;
                        }
                    };
                }
                else
                {
                    final int minX = Math.min(mouseStartX, IOH.mouseX());
                    final int maxX = Math.max(mouseStartX, IOH.mouseX());
                    final int minY = Math.min(mouseStartY, IOH.mouseY());
                    final int maxY = Math.max(mouseStartY, IOH.mouseY());
                    tester = new Condition2D()
                    {
                        @Override
                        public boolean test(double x, double y)
                        {
                            if (x > minX && y > minY && x < maxX && y < maxY)
                            {
                                return true;
                            }
                            return false;
                        }
                    };
                }
                // Releasing button 2 or holding Alt deselects; Shift without those replaces the
                // selection.
                final boolean deselect = IOH.checkMouseReleased(2) || IOH.checkKey(KeyEvent.VK_ALT);
                final boolean redefine = !deselect && IOH.checkKey(KeyEvent.VK_SHIFT);
                final ArrayList<Integer> affectedIndices = new ArrayList<Integer>();
                for (int i = 0; i < worldObjects.size(); i++)
                {
                    final Placeable p = worldObjects.get(i).a;
                    // The XOR picks candidates: when adding, unselected objects; when deselecting,
                    // selected ones; when redefining, all objects. Points behind the camera (z not
                    // above 0) and filtered objects are skipped.
                    if (isSelected(p) ^ !deselect || redefine)
                    {
                        final V3D v = new V3D();
                        Scene.particlePositionLinear(p.getPosition(), v);
                        if (v.z() > 0 && isSelectableOrSelectedLinear(p, v))
                        {
                            if (tester.test(v.x(), v.y()))
                            {
                                affectedIndices.add(i);
                            }
                        }
                    }
                }
                // Selection is stored after the candidates are found but before it changes, and
                // execute does not store it again.
                storeState();
                if (redefine)
                {
                    clearSelected();
                }
                if (deselect)
                {
                    for (Integer deselIndex : affectedIndices)
                    {
                        if (selectedIndices.remove(deselIndex))
                        {
                            notifySelect(worldObjects.get(deselIndex).a, false);
                        }
                    }
                }
                else
                {
                    for (Integer selIndex : affectedIndices)
                    {
                        if (selectedIndices.add(selIndex))
                        {
                            notifySelect(worldObjects.get(selIndex).a, true);
                        }
                    }
                }
                execute(Operation.NO_OPERATION,
                        Operation.NO_OPERATION,
                        (redefine ? "Selected " : (deselect ? "Deselected " : "Expanded selection with ")) + affectedIndices.size() + " object(s)",
                        false);
            }
        }
        else if (currentTransformation == Trans.INITIAL_PLACEMENT)
        {
            // Placement ends the same way whether cancelled or committed: the constructor
            // operation receives the final position.
            assert selectedIndices.size() == 1;
            assert constructorOp != null;
            constructorOp.placementCompleted(worldObjects.get(selectedIndices.first()).a.getPosition());
            constructorOp = null;
            pivotParametersChanged((byte)1);
            editorUI.message("Placement completed");
        }
        else if (currentTransformation == Trans.ROTATION ||
                 currentTransformation == Trans.TRANSLATION ||
                 currentTransformation == Trans.SCALE ||
                 currentTransformation == Trans.METADATA)
        {
            if (!cancel)
            {
                // Committing builds a forward op from the objects' current state with the
                // snapshot's mask and lets execute record both.
                assert inverseTransformationOp != null;
                final Integer[] selected = new Integer[selectedIndices.size()];
                selectedIndices.toArray(selected);
                final Placeable[] objects = new Placeable[selectedIndices.size()];
                int c = 0;
                for (Integer selIndex : selectedIndices)
                {
                    objects[c] = worldObjects.get(selIndex).a;
                    c++;
                }
                final Operation.Transformation transformationOp = new Operation.Transformation(selected, objects, inverseTransformationOp.getMask());
                execute(
                        transformationOp,
                        inverseTransformationOp,
                        "Transformation: " + currentTransformation,
                        true
                        );
            }
            else
            {
                try
                {
                    // Cancelling applies the snapshot back; a failure here is rethrown unchecked.
                    inverseTransformationOp.apply(this);
                    editorUI.message("Transformation cancelled");
                }
                catch (Operation.OperationFailedException e)
                {
                    throw new RuntimeException(e);
                }
            }
            inverseTransformationOp = null;
        }
        currentTransformation = Trans.NONE;
        editorUI.setParamsLocked(false);
    }

    /**
     * Warn the gui that severe parameter changes have occurred to the pivot object.
     *
     * @param mask
     */
    public void pivotParametersChanged(byte mask)
    {
        editorUI.pivotParametersChanged(mask);
    }

    /**
     * Warn the gui that the object group hierarchy has changed.
     */
    public void objectGroupHierarchyChanged()
    {
        if (editorUI != null)
        {
            editorUI.objectGroupHierarchyChanged();
        }
    }

	/**
	 * Pairwise equals comparison, quadratic in the list size; lists with fewer than two elements
	 * pass.
	 */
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
		// Runs before the selection is cleared or shifted, so a transformation still in progress
		// ends on the old selection before the new object enters the list.
		this.endCurrentTransformation(true);
		// -1 appends. Inserting before the end first moves selected indices and group IDs at or
		// after the insertion point up by 1: inserting at 3 turns a selection {2, 5} into {2, 6}.
		if (createAtIndex == -1) {
			createAtIndex = worldObjects.size();
		} else if (createAtIndex != worldObjects.size()) {
			shiftIndices(createAtIndex, -1, 1);
		}
		// The old selection is released before the list changes so its indices still point at the
		// right objects.
		if (setSelection) {
			clearSelected();
		}
		worldObjects.add(createAtIndex, o);
		if (objectGroup != null) {
			mapSettings.objectGroupRoot.getObjectMemberships().put(createAtIndex, objectGroup);
		}
		if (setSelection) {
			int ind = indexOf(o);
			assert (ind != -1);
			notifySelect(o.a, true);
			selectedIndices.add(ind);
		}
		// A constructor invoker puts the new object into initial placement with depth-buffer
		// placement; no inverse snapshot is taken.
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
	 * Adds offset to selected indices in [from, to), or from onward when to is negative, keeping
	 * selection order, and moves group memberships the same way. Example: from 4, to -1, offset -1
	 * turns {1, 5, 7} into {1, 4, 6}.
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

	/**
	 * Returns a copy, so callers can iterate while listeners are added or removed.
	 */
	public EditorListener[] getEditorListeners() {
		synchronized (listeners) {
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
		// Synchronized with dequeueInstantiation, so another thread can post while step reads.
		nextInstantiation = new Pair<Constructor<?>, Object[]>(constructor, params);
	}

	/**
	 * Enqueues an OBJ Reload of all model slots using the given model.
	 *
	 * @param objName
	 */
	public synchronized void enqueueObjRefresh(String objName) {
		// Runs later when step drains the queue; editing is checked again at that point, and each
		// model slot whose name matches is reloaded.
		enqueueRunnable(new Runnable() {
			@Override
			public void run() {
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

	private synchronized Pair<Constructor<?>, Object[]> dequeueInstantiation() {
		Pair<Constructor<?>, Object[]> val = nextInstantiation;
		nextInstantiation = null;
		return val;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> getSelectableObjects() {
		return worldObjects;
	}

	public void setSelectedIndices(Set<Integer> newIndices, boolean endTransformation, boolean writeUndo) {
		if (writeUndo) {
			// Selection is stored before the change and execute is told not to store it again, so
			// undo restores the previous selection.
			storeState();
		}
		if (endTransformation) {
			this.endCurrentTransformation(true);
		}
		clearSelected();
		for (Integer selIndex : newIndices) {
			Triplet<Placeable, Constructor<?>, Object[]> t = worldObjects.get(selIndex);
			notifySelect(t.a, true);
		}
		selectedIndices.addAll(newIndices);
		if (writeUndo) {
			execute(Operation.NO_OPERATION, Operation.NO_OPERATION, "Select objects in list", false);
		}
	}

	public void removeSelectableObject(Triplet<Placeable, Constructor<?>, Object[]> p) {
		// Group membership and the list entry are removed at the same index before later indices
		// are shifted down.
		this.endCurrentTransformation(true);
		int index = this.indexOf(p);
		if (index == -1) {
			throw new RuntimeException("Error: Attempting to remove unknown object " + p.a);
		}
		// As in objectsDestroyed, later selected indices and group IDs move down with the list.
		mapSettings.objectGroupRoot.getObjectMemberships().remove(index);
		worldObjects.remove(index);
		if (selectedIndices.remove(new Integer(index))) {
			notifySelect(p.a, false);
		}
		shiftIndices(index + 1, -1, -1);
		this.editorUI.worldObjectsChanged();
	}

	/**
	 * Removes destroyed objects one at a time in the given order. Each recorded index is the
	 * position at removal time, after earlier removals shifted the list: removing objects at 2 and
	 * then 5 records 2 and 4. objectsRevived reinserts in reverse order to rebuild the original
	 * positions.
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
		// Goes backwards through the records so each insertion lands where the object sat when it
		// was removed. Memberships at or after the insertion index are copied out, removed and put
		// back one higher, so the tail view is not changed while it is iterated.
		TreeMap<Integer, String> mem = mapSettings.objectGroupRoot.getObjectMemberships();
		assert (indices.length == objects.size());
		for (int i = indices.length - 1; i >= 0; i--) {
			assert (!objects.get(i).a.isDestroyed());
			int insertionIndex = indices[i];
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
		// Links are restored after every object is back, since they may refer to one another.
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
		// Depth must be non-negative, and below selectableDistance when the limit is on: with a
		// distance of 500, depth 600 is out of range.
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

	/**
	 * FIRST_SELECTED yields the first selected object, any other mode the last.
	 */
	public Placeable getPivotObject() {
		if (selectedIndices.isEmpty()) {
			return null;
		}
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
		if (this.currentTransformation != Trans.NONE) {
			this.endCurrentTransformation(true);
		}
		setInverseVisualOperation();
	}

	/**
	 * Snapshot of the selection's visual state, used as the inverse by endVisualOperation.
	 */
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
		// The forward op is built from the selection at end time, so the two snapshots match only
		// if the selection did not change in between.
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

	/**
	 * Objects in selectedIndices order, the same order the snapshots use.
	 */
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
		// Static entry point acting on me. A different name clears the selection; a different name
		// or forceReset resets started instances. The map is loaded only when its file exists, so
		// a missing file still returns true but keeps the current objects.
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

	/**
	 * Deselection is signalled before the set is cleared so the indices still resolve.
	 */
	private void clearSelected() {
		for (Integer selIndex : selectedIndices) {
			Triplet<Placeable, Constructor<?>, Object[]> t = worldObjects.get(selIndex);
			notifySelect(t.a, false);
		}
		selectedIndices.clear();
	}

	/**
	 * Selected objects have their batched render units disabled; deselecting enables them again.
	 */
	private void notifySelect(Placeable e, boolean select) {
		if (e instanceof Entity) {
			setRenderUnitsActive((Entity) e, !select);
		}
	}

	/**
	 * Only visible, undestroyed owners using batched rendering are switched, but mixins are
	 * visited regardless.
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


   /**
    * Prepares the map for play: builds group lists, re-enables batched rendering of selected
    * objects, runs section analysis, starts objects and mixins, rebuilds the octree and sends
    * initial messages, notifying listeners at PRE_START, POST_SECTION_ANALYSIS,
    * PRE_INITIAL_MESSAGES and POST_START. Section analysis joins cave objects through their links
    * into sections and gives other objects section masks from the cave objects near them.
    */
   public void startInstances(){
      for (EditorListener listener:getEditorListeners())
         listener.editorEvent(EditorListener.EditorEvent.PRE_START);
      World.me.updateSurfaceHidden(false);
      Player.me.resetControlModifiers();
      Player.me.visible = true;
      validateGroupObjects();
      instancesStarted = true;
      for (Integer selIndex:selectedIndices)
         notifySelect(worldObjects.get(selIndex).a, false);
      //section analysis
      //first get the cave objects, barriers and other objects
      System.out.print("Section analysis: ");
      GameStateManager.loadingScreen(0.7, GameStateManager.lang1.text("LoadScreenCaveObjs", "Analysis: Counting Cave Objects"), true);
      ArrayList<CaveLinkable> caveObjects = new ArrayList();
      ArrayList<SectionAnalysisAABB> nonCaveObjects = new ArrayList();
      for (int i = 0; i < worldObjects.size(); i++){
         Triplet<Placeable, Constructor<?>, Object[]> triple = worldObjects.get(i);
         // Cave objects are cave linkables that either have cave links or are not barriers;
         // entrances start with the surface mask and the rest with none. SectionSeparators go to
         // the front of the list.
         if (Linkable.LinkState.isCaveLinkable(triple.a) && (((CaveLinkable)triple.a).hasCaveLinks()||!((CaveLinkable)triple.a).isBarrier())){
            CaveLinkable cave = (CaveLinkable)triple.a;
            cave.setTraversed(false);
            if (!cave.isTraversed()){
               cave.setSectionMask(cave.isEntrance()?SECTION_MASK_SURFACE:SECTION_MASK_NONE);
               if (cave instanceof SectionSeparator)
                  caveObjects.add(0, cave);
               else
                  caveObjects.add(cave);
            }
         }else nonCaveObjects.add(new SectionAnalysisAABB((Entity)triple.a));
      }
      System.out.print("Found "+caveObjects.size()+" cave objects and "+nonCaveObjects.size()+" non-cave objects. ");
      //then build the graph and find unique sections
      GameStateManager.loadingScreen(0.71, GameStateManager.lang1.text("LoadScreenCaveGraph", "Analysis: Cave Graph"), true);
      int sectionCounter = 1;
      Stack<CaveLinkable> sectionStack = new Stack();
      Queue<CaveLinkable> sectionQueue = new LinkedList();
      caveLinkablesBySectionID = new ArrayList();
      caveLinkablesBySectionID.add(new ArrayList());
      barriers = new IOrderHashSet();
      for (CaveLinkable start:caveObjects){
         // Depth-first walk from each unvisited non-barrier. Barriers are collected but neither
         // expanded nor marked traversed, so one barrier can join several sections.
         if (!start.isTraversed() && !start.isBarrier()){
            boolean surface = false;
            sectionQueue.clear();
            sectionStack.clear();
            sectionStack.push(start);
            while (!sectionStack.isEmpty()){
               CaveLinkable node = sectionStack.pop();
               sectionQueue.offer(node);
               if (!node.isBarrier()){
                  surface |= node.isEntrance();
                  node.setTraversed(true);
                  for (Linkable link:node.getLinks())
                     if (Linkable.LinkState.isCaveLinkable(link) && !((CaveLinkable)link).isTraversed())
                        sectionStack.push((CaveLinkable)link);
               }
            }
            int sectionID;
            BitField mask;
            // A section containing an entrance is section 0, the surface; other sections get the
            // next ID and a BitField created with 1 + id / 8 and bit id set, so ID 9 uses
            // BitField(2) with bit 9.
            if (surface){
               sectionID = 0;
               mask = Entity.SECTION_MASK_SURFACE.bitField();
            }else{
               caveLinkablesBySectionID.add(new ArrayList());
               sectionID = sectionCounter;
               mask = new BitField(1+sectionCounter/8).set(sectionCounter, true);
               ++sectionCounter;
            }
            CaveLinkable node;
            while ((node = sectionQueue.poll()) != null){
               if (!node.isBarrier())
                  caveLinkablesBySectionID.get(sectionID).add(node);
               else
                  barriers.add(node);
               // Masks are ORed with the node's existing mask, so a barrier shared by two sections
               // carries both bits.
               BitField tmp = mask.clone();
               tmp.or(node.getSectionMask().bitFieldReadOnly());
               node.setSectionMask(new SectionMask.MultiSectionMask(tmp));
            }
         }
      }
      System.out.println(caveLinkablesBySectionID);
      // The counter starts at 1 for the surface, so the printed count includes it.
      System.out.print("Discovered "+sectionCounter+" unique sections. ");
      System.out.print("Player is at: "+Player.me.pos+". ");
      // The player is analysed like any other non-cave object.
      nonCaveObjects.add(new SectionAnalysisAABB(Player.me));
      //time to start turning on bits on our new sections
      GameStateManager.loadingScreen(0.72, GameStateManager.lang1.text("LoadScreenSecAffils", "Analysis: Section Affiliations"), true);
      Octree<SectionAnalysisAABB> nonCaveOctree = new Octree(nonCaveObjects, World.me.getWorldCenter(), World.me.getWorldSize(), 5);
      Octree.OTPredicate<SectionAnalysisAABB> nonVetoPredicate = new Octree.OTPredicate<SectionAnalysisAABB>(){
         @Override
         public boolean test(SectionAnalysisAABB e){
            return e.vetoMask;
         }   
      };
      ArrayList<SectionAnalysisAABB> buf = new ArrayList(nonCaveObjects.size());
      for (int i = 0; i < caveObjects.size(); i++){
         CaveLinkable caveObj = caveObjects.get(i);
         //extra margin around the cave object's bounds
         double slack;
         // Slack widens the query box around each cave object, 32 units unless the object supplies
         // its own; the octree returns the non-cave boxes in that region, filtered by a predicate
         // on each box's vetoMask, and the cave object sets their masks.
         if (caveObj instanceof CaveLinkable.SlackedCaveLinkable)
            slack = ((CaveLinkable.SlackedCaveLinkable)caveObj).getSlack();
         else
            slack = 32.0;
         double minX = caveObj.getMinimumX();
         double minY = caveObj.getMinimumY();
         double minZ = caveObj.getMinimumZ();
         double maxX = caveObj.getMaximumX();
         double maxY = caveObj.getMaximumY();
         double maxZ = caveObj.getMaximumZ();
         double cenX = (minX+maxX)/2.0;
         double cenY = (minY+maxY)/2.0;
         double cenZ = (minZ+maxZ)/2.0;
         nonCaveOctree.getInstancesInCuboid(buf, cenX, cenY, cenZ, maxX-cenX+slack, maxY-cenY+slack, maxZ-cenZ+slack, nonVetoPredicate);
         caveObj.getMasksFor(buf, slack);
         buf.clear();
      }
      for (SectionAnalysisAABB box:nonCaveObjects)
         box.applyMask();
      //end of section analysis, should be set at this point
      System.out.println("Player mask: "+Player.me.getSectionMask()+". ");
      World.me.updateSectionVisibilty();
      for (EditorListener listener:getEditorListeners())
         listener.editorEvent(EditorListener.EditorEvent.POST_SECTION_ANALYSIS);
      System.out.print("Starting instances... ");
      for (int i = 0; i < worldObjects.size(); i++){
         Triplet<Placeable, Constructor<?>, Object[]> triple = worldObjects.get(i);
         // Start progress runs from 0.72 to 0.99 in proportion to the object index.
         GameStateManager.loadingScreen(0.72 + (0.27*i/worldObjects.size()), GameStateManager.lang1.text("LoadScreenStartObjs", "Starting Objects"), false);
         if (triple.a instanceof StartResettable)
            ((StartResettable)triple.a).start();
         if (triple.a instanceof Entity && ((Entity)triple.a).hasMixins())
            for (Entity m:((Entity)triple.a).getMixins())
               if (m instanceof StartResettable)
                  ((StartResettable)m).start();
      }
      GameStateManager.loadingScreen(0.99, GameStateManager.lang1.text("LoadScreenOctree", "Analysis: Octree"), true);
      World.me.invalidateOctree();
      World.me.buildOctree();
      AttackTarget.worldStarted();
      World.me.windManager.worldStarted();
      for (EditorListener listener:getEditorListeners())
         listener.editorEvent(EditorListener.EditorEvent.PRE_INITIAL_MESSAGES);
      ArrayList<Entity> triggers = new ArrayList();
      for (Triplet<Placeable, Constructor<?>, Object[]> triple:worldObjects)
         if (triple.a instanceof Linkable)
            triggers.add((Entity)triple.a);
      // Initial messages are sent in Entity.COMPARATOR order rather than list order.
      Collections.sort(triggers, Entity.COMPARATOR);
      for (Entity trigger:triggers)
         ((Linkable)trigger).sendInitialMessage();
      ExtrasManager.me.start();
      Overlay.me.start();
      for (EditorListener listener:getEditorListeners())
         listener.editorEvent(EditorListener.EditorEvent.POST_START);
      GameStateManager.loadingScreen(1.0, "", true);
      System.out.println("Done("+(System.currentTimeMillis()-Main.SYSTEM_START_TIME)+"ms since JVM started).");
      GameStateManager.setLoadTextureOverride(null);
      GameStateManager.resetFPSCounter();
   }

   /**
    * Each group maps to its own objects plus those of its descendants: a membership adds the
    * object to its group and to every ancestor. Memberships iterate in ascending index order, so
    * the lists follow list order; the lists and the map are wrapped unmodifiable.
    */
   private void validateGroupObjects(){
      LinkedHashMap<String, ArrayList<Placeable>> members = new LinkedHashMap();
      HashMap<String, ArrayList<String>> supGroups = new HashMap();
      for (ObjectGroup group:mapSettings.objectGroupRoot.getGroupMap().values()){
         members.put(group.getName(), new ArrayList());
         //the group itself and all its ancestors
         ArrayList<String> sups = new ArrayList();
         ObjectGroup sup = group;
         while (sup != null){
            sups.add(sup.getName());
            sup = sup.getParent();
         }
         supGroups.put(group.getName(), sups);
      }
      for (Map.Entry<Integer, String> e:mapSettings.objectGroupRoot.getObjectMemberships().entrySet())
         for (String supName:supGroups.get(e.getValue()))
            members.get(supName).add(worldObjects.get(e.getKey()).a);
      groupObjects = new HashMap();
      for (Map.Entry<String, ArrayList<Placeable>> e:members.entrySet())
         groupObjects.put(e.getKey(), Collections.unmodifiableList(e.getValue()));
      groupObjects = Collections.unmodifiableMap(groupObjects);
   }

   /**
    * Rotates backups, then writes a header and the objects. Header: one byte 1, the 11 characters
    * VERSION_009, and a 0 byte that loadMap reads as a compression marker for version 8 and later.
    * The Kryo stream then holds the map settings, the MapData, the object count and a tagged group
    * of records per object.
    */
   public static void saveMap(String mapName) {
      OutputStream os = null;
      Output objOut = null;
      try {
         File outFile = new File(MapData.DIR, mapName+".dat");
         File[] backups = new File[17];
         Calc.ensureWritable(outFile);
         backups[0] = outFile;
         // Backup slots are filled while the previous file exists: with the map, .bak1 and .bak2
         // present, slots up to .bak3 are set, then .bak2 becomes .bak3, .bak1 becomes .bak2 and
         // the map becomes .bak1. The oldest, .bak16, is deleted first when present.
         for (int i = 1; i < backups.length && backups[i-1].exists(); i++)
            backups[i] = new File("res/generated/"+mapName+".bak"+i);
         if (backups[backups.length-1] != null && backups[backups.length-1].exists())
            if (!backups[backups.length-1].delete())
               System.err.println("There was a problem deleting oldest backup: "+backups[backups.length-1]);
         for (int i = backups.length-1; i > 0; i--)
            if (backups[i] != null){
               Calc.ensureWritable(backups[i]);
               if (!backups[i-1].renameTo(backups[i]))
                  System.err.println("There was a problem renaming backup: "+backups[i-1]+" to: "+backups[i]);
            }
         os = new FileOutputStream(outFile);
         String version = "VERSION_009";
         int version2 = 1;
         os.write(version2);
         for (int i = 0; i < version.length(); i++)
            os.write(version.charAt(i));
         os.write(0);
         System.out.print("Writing World Objects to "+mapName+".dat... ");
         objOut = new Output(os);
         // All compatibility flags are on, matching what loadMap picks for version 9.
         Kryo kryo = getKryo(true, true, true);
         kryo.writeObject(objOut, me.mapSettings);
         kryo.writeObject(objOut, World.me.getCurrentMapData());
         System.out.print("Size: "+me.worldObjects.size()+"... ");
         kryo.writeObject(objOut, me.worldObjects.size());
         for (int i = 0; i < me.worldObjects.size(); i++) {
            // Each object starts with 'o', its class, constructor parameter types and arguments,
            // then a 't' record with its transformation; 'v', 'c' and 'l' records follow for
            // objects supporting visual data, customisation and links.
            Triplet<Placeable, Constructor<?>, Object[]> triple = me.worldObjects.get(i);
            //constructor data
            kryo.writeObject(objOut, 'o');
            kryo.writeObject(objOut, triple.a.getClass());
            kryo.writeObject(objOut, triple.b.getParameterTypes());
            kryo.writeObject(objOut, triple.c);
            //transformation data
            kryo.writeObject(objOut, 't');
            kryo.writeObject(objOut, new Operation.Transformation.TransformationData(i, triple.a, (byte) 71, false));
            //visual data
            if (triple.a instanceof Placeable.VisualDataUser) {
               kryo.writeObject(objOut, 'v');
               kryo.writeObject(objOut, new Operation.VisualOperation.VisualData(i, triple.a));
            }
            //customization data
            if (triple.a instanceof Customizable) {
               kryo.writeObject(objOut, 'c');
               // Custom parameters are written with their classes so each name can be read back as
               // an enum and each value with its type.
               Enum[] params = ((Customizable) triple.a).getParameterNames();
               kryo.writeObject(objOut, params.length);
               for (int j = 0; j < params.length; j++){
                  kryo.writeClassAndObject(objOut, params[j]);
                  kryo.writeClassAndObject(objOut, ((Customizable) triple.a).getParameterValue(params[j]));
               }
            }
            //link data
            if (triple.a instanceof Linkable){
               kryo.writeObject(objOut, 'l');
               kryo.writeObject(objOut, new Operation.LinkOperation.LinkData((Linkable)triple.a));
            }
         }
         System.out.println("Success.");
         if (me != null && me.editorUI != null)
            me.editorUI.message(mapName+" saved!");
      } catch (IOException ex) {
         // Only IOException is caught here; the streams are closed in finally either way.
         System.err.println("Unexpected error while writing file.");
         ex.printStackTrace();
      } finally {
         Calc.forceClose(objOut);
         Calc.forceClose(os);
      }
   }
	
	/**
	 * Static; reads into me. Without addToCurrent it replaces the map, otherwise it merges the
	 * file's objects after the current ones. Records are first read into per-index operation
	 * arrays, then objects are created and configured, and an operation failure restores the
	 * previous state. Any error returns false, and the finally block clears the undo history in
	 * all cases.
	 */
	public static boolean loadMap(String name, boolean addToCurrent) {
		GameStateManager.loadingScreen(0, GameStateManager.lang1.text("LoadScreenLoadMap1", "Loading Map \"[_1]\"", name), false);
		// Batch sizes of the map being replaced are saved while editing.
		if (!addToCurrent && World.me.getCurrentMapData().name != null && me.isEditingEnabled()) {
			OpaqueGeometryBatcher.me.writeBatchSizes(World.me.getCurrentMapData().name);
		}

		World.me.invalidateOctree();
		InputStream is = null;
		Input objIn = null;
		try {
			me.isLoadingMap = true;
			is = new BufferedInputStream(new FileInputStream(new File(MapData.DIR, name + ".dat")), 65536);
			is.read(); // Read the marker byte
			// The version text is 11 characters; characters read as 176 or above are moved down by
			// 128 before use.
			char[] versionString = new char[11];
			for (int i = 0; i < versionString.length; i++) {
				char c = (char)is.read();
				if (c >= (char)176) {
					c -= (char)128;
				}
				versionString[i] = c;
			}
			String version = new String(versionString);
			// Characters 8 to 10 hold the number: VERSION_009 gives 9.
			int versionIndex = Integer.parseInt(version.substring(8, 11));
			System.out.print(version + '(' + versionIndex + ')' + "... ");
			
			if (versionIndex >= 8) {
				is.read(); // Read the compression marker byte
			}
			
			// Flags by version: compatible fields from 4, compatible enums from 5, map serializer
			// from 8; custom parameter names are stored from 6 and map settings from 9.
			Kryo kryo = getKryo(versionIndex >= 4, versionIndex >= 5, versionIndex >= 8);
			boolean loadCustomParamNames = versionIndex >= 6;
			
			System.out.print("Reading World Objects from " + is + "... ");
			objIn = new Input(is);
			MapLocalEditorSettings mapLocalEditorSettings = null;
			if (versionIndex >= 9) {
				mapLocalEditorSettings = readKryoObject(kryo, objIn, MapLocalEditorSettings.class);
			}
			if (mapLocalEditorSettings == null) {
				// Files before version 9 don't store the map settings
				mapLocalEditorSettings = new MapLocalEditorSettings();
			}
			// The loaded settings get their own surface listener, since the one added in the
			// constructor sits on the original settings object.
			mapLocalEditorSettings.hideSurface.addListener(new WorldEditorHideSurfaceListener());
			MapData mapData = readKryoObject(kryo, objIn, MapData.class);
			if (mapData == null) {
				throw new IllegalArgumentException("Error: Could not locate the MapData");
			}
			mapData.initName(name);
			Integer size = readKryoObject(kryo, objIn, int.class);
			if (size == null) {
				throw new IllegalArgumentException("Error: Could not locate the size of the instance list");
			}
			System.out.print("Expected size: " + size + "...");
			// Reading is driven by tag characters: readKryoObject returns null once no bytes
			// remain, which ends both loops.
			Character dataChar = readKryoObject(kryo, objIn, char.class);
			int count = 0;
			Operation.ConstructorInvoker[] consOps = new Operation.ConstructorInvoker[size];
			Operation.Transformation.TransformationData[] transOps = new Operation.Transformation.TransformationData[size];
			Operation.VisualOperation.VisualData[] visualOps = new Operation.VisualOperation.VisualData[size];
			Enum[][] customNames = new Enum[size][];
			Object[][] customValues = new Object[size][];
			Operation.LinkOperation.LinkData[] linkOps = new Operation.LinkOperation.LinkData[size];
			while (dataChar != null && dataChar.equals('o')) {
				GameStateManager.loadingScreen(0.15 * count / size, GameStateManager.lang1.text("LoadScreenLoadMap2", "Loading Map \"[_1]\"", name), false);
				
				if (count > size) {
					System.err.println("Warning: Expected " + size + " object instances, but found more. They were ignored.");
					break;
				}

				// Read the class of the object to create (eg. Human.class)
				Class<?> cls = readKryoObject(kryo, objIn, Class.class);
				if (cls == null) {
					throw new IllegalArgumentException("Error: could not parse the object's class at " + count);
				}
				
				// Read the parameter types for the object's constructor (eg. [V3D.class, String.class])
				Class<?>[] types = readKryoObject(kryo, objIn, Class[].class);
				if (types == null) {
					throw new IllegalArgumentException("Error: could not parse constructor parameter types at " + count + '(' + cls + ')');
				}
				Object[] params = readKryoObject(kryo, objIn, Object[].class);
				if (params == null) {
					throw new IllegalArgumentException("Error: could not parse constructor parameter values at " + count + '(' + cls + ')');
				}

				// StaticModel records are mapped to FixedRotateableHPRF or FixedRotateableModel
				// according to the type of the second constructor parameter.
				if (cls == StaticModel.class) {
					cls = (types[1] == HPRF.class) ? FixedRotateableHPRF.class : FixedRotateableModel.class;
				}
				if (!Placeable.class.isAssignableFrom(cls)) {
					throw new IllegalArgumentException("Error: object class is not placeable at " + count + '(' + cls + ')');
				}
				try {
					Constructor<?> c = cls.getConstructor(types);
					consOps[count] = new Operation.ConstructorInvoker(c, params, true, null);
				} catch (Exception e) {
					// Fallback when the constructor is missing: HPRF parameter types become String
					// with null values and the lookup is retried; if that fails too, a Dummy is
					// created at the first argument when it is a V3D, else at the origin.
					System.err.print("Could not find constructor for " + cls + ' ' + "with types: " + Arrays.toString(types) + ", ");
					boolean tryAgain = false;
					for (int ci = 0; ci < types.length; ci++) {
						if (HPRF.class.isAssignableFrom(types[ci])) {
							types[ci] = String.class;
							params[ci] = null;
							tryAgain = true;
						}
					}
					try {
						if (!tryAgain) throw e;
						System.err.print("Trying with null Strings for HPRFs... ");
						Constructor<?> c = cls.getConstructor(types);
						consOps[count] = new Operation.ConstructorInvoker(c, params, true, null);
						System.err.println("... OK!");
					} catch (Exception e2) {
						System.err.println("failed, using dummy.");
						V3D p;
						if (params[0] instanceof V3D) {
							p = (V3D)params[0];
						} else {
							p = new V3D();
						}
						consOps[count] = new Operation.ConstructorInvoker(Dummy.class.getConstructor(V3D.class), new Object[]{p}, true, null);
					}
				}
				
				// Read all operations on the object we've just created, until we get to
				//  the data for the next object instance...
				while ((dataChar = readKryoObject(kryo, objIn, char.class)) != null && !dataChar.equals('o')) {
					// Records after the constructor record are read until the next 'o' or the end
					// of data, each stored under the current object's count.
					if (dataChar.equals('t')) {
						Operation.Transformation.TransformationData trans;
						// Files before version 2 store transformations as TDO, and files before
						// version 3 store visual data as VDO; both are converted.
						if (versionIndex < 2) {
							trans = new Operation.Transformation.TransformationData(readKryoObject(kryo, objIn, Operation.Transformation.TDO.class));
						} else {
							trans = readKryoObject(kryo, objIn, Operation.Transformation.TransformationData.class);
						}
						if (trans == null) {
							throw new IllegalArgumentException("Could not parse transformation data at " + count + '(' + cls + ')');
						}
						transOps[count] = trans;
					} else if (dataChar.equals('v')) {
						Operation.VisualOperation.VisualData visual;
						if (versionIndex < 3) {
							visual = new Operation.VisualOperation.VisualData(readKryoObject(kryo, objIn, Operation.VisualOperation.VDO.class));
						} else {
							visual = readKryoObject(kryo, objIn, Operation.VisualOperation.VisualData.class);
						}
						if (visual == null) {
							throw new IllegalArgumentException("Could not parse visual data at " + count + '(' + cls + ')');
						}
						// In files before version 7 the material library name sectionDoor.mtl is
						// replaced by common.mtl.
						if (visual.mtllibOverrides != null && versionIndex < 7) {
							for (int mi = 0; mi < visual.mtllibOverrides.length; mi++) {
								if ("sectionDoor.mtl".equals(visual.mtllibOverrides[mi])) {
									visual.mtllibOverrides[mi] = "common.mtl";
								}
							}
						}
						visualOps[count] = visual;
					} else if (dataChar.equals('c')) {
						Integer customLength = readKryoObject(kryo, objIn, int.class);
						if (customLength == null) {
							throw new IllegalArgumentException("Could not parse custom data list length at " + count + '(' + cls + ')');
						}
						// Names are read for version 6 and later; older files store values alone
						// and take the names from the object later.
						if (loadCustomParamNames) {
							customNames[count] = new Enum[customLength];
						}
						customValues[count] = new Object[customLength];
						for (int i = 0; i < customLength; i++) {
							if (loadCustomParamNames) {
								customNames[count][i] = (Enum)kryo.readClassAndObject(objIn);
							}
							customValues[count][i] = kryo.readClassAndObject(objIn);
						}
					} else if (dataChar.equals('l')) {
						Operation.LinkOperation.LinkData link = readKryoObject(kryo, objIn, Operation.LinkOperation.LinkData.class);
						if (link == null) {
							throw new IllegalArgumentException("Could not parse link data length at " + count + '(' + cls + ')');
						}
						linkOps[count] = link;
					}
				}
				
				count++;
			}
			System.out.println("Success.");
			
			// A count other than the header size aborts the load.
			if (count != size) {
				throw new IllegalArgumentException("Warning: Expected " + size + " instances in list, but found " + count);
			}
			
			// The old list is kept so it can be destroyed after success or restored after failure.
			ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> oldInstances = me.worldObjects;
			if (!addToCurrent) {
				me.clearSelected();
				me.worldObjects = new ArrayList<Triplet<Placeable, Constructor<?>, Object[]>>();
			}
			MapData oldMapData = World.me.getCurrentMapData();
			MapLocalEditorSettings oldMapSettings = me.mapSettings;
			ObjectGroup oldGroups = me.mapSettings.objectGroupRoot.clone(true);
			// In a merge the file's objects follow the existing ones, so every stored index is
			// shifted by the current size.
			int offset = (addToCurrent) ? oldInstances.size() : 0;
			try {
				Queue<Pair<Placeable, String>> objectsWithBadNames = new LinkedList<Pair<Placeable, String>>();
				if (addToCurrent) {
					// Merged group IDs are shifted before the groups are transplanted into the
					// current tree.
					mapLocalEditorSettings.objectGroupRoot.transposeObjectIDs(0, -1, offset);
					me.mapSettings.objectGroupRoot.transplant(mapLocalEditorSettings.objectGroupRoot, false);
				} else {
					me.mapSettings = mapLocalEditorSettings;
					World.me.updateSurfaceHidden(mapLocalEditorSettings.hideSurface.get());
					
					World.me.rebuildHeightMaps(mapData, true);
					World.me.setWaterZ(mapData.waterZ, false);
					World.me.worldBoundsChanged();
				}

				if (addToCurrent) {
					for (int i = 0; i < transOps.length; i++) {
						// In a merge, names carried by a transformation with the 0x40 flag that
						// clash with existing names are not applied; those objects get a generated
						// unique name after all objects are configured.
						if (transOps[i] != null && (transOps[i].mask & 0x40) != 0 && !me.isUniqueName(null, transOps[i].name)) {
							System.err.println("Warning: Merged name is not unique: " + transOps[i].name + ", generating new name but cannot refactor scripts...");
							transOps[i].skipApplyingName = true;
						}
					}
				}
				for (int i = 0; i < consOps.length; i++) {
					GameStateManager.loadingScreen(0.3 + ((double)i / consOps.length) * 0.2, GameStateManager.lang1.text("LoadScreenCreateObjs", "Creating Objects"), false);
					// All objects are created before any record is applied, so later operations
					// and links can refer to any index.
					consOps[i].apply(me, true);
				}
				for (int i = 0; i < transOps.length; i++) {
					GameStateManager.loadingScreen(0.5 + ((double)i / consOps.length) * 0.2, GameStateManager.lang1.text("LoadScreenConfigObjs", "Configuring Objects"), false);
					try {
						if (transOps[i] != null) {
							transOps[i].offset(offset);
							transOps[i].apply(me);
							if (transOps[i].skipApplyingName) {
								objectsWithBadNames.add(new Pair<Placeable, String>(me.worldObjects.get(transOps[i].objectIndex).a, transOps[i].name));
							}
						}
					} catch (Exception e) {
						System.err.println("There was a problem applying: " + transOps[i]);
						e.printStackTrace();
					}
					try {
						if (visualOps[i] != null) {
							visualOps[i].offset(offset);
							visualOps[i].apply(me);
						}
					} catch (Exception e) {
						System.err.println("There was a problem applying: " + visualOps[i]);
						e.printStackTrace();
					}
					// Custom values are applied by name: older files take the names from the
					// object, mismatched counts use the shorter length, NullTuple values are
					// skipped and null names or values are reported.
					if (customValues[i] != null) {
						Placeable p = me.worldObjects.get(offset + i).a;
						
						if (!(p instanceof Customizable)) {
							throw new Operation.OperationFailedException("Error: " + p + " has custom data but is not customizable");
						}
						if (!loadCustomParamNames) {
							customNames[i] = ((Customizable)p).getParameterNames(); // files before version 6 don't store parameter names
						}
						if (customNames[i].length != customValues[i].length) {
							System.err.println("Warning: " + p + " has " + customNames[i].length + " custom parameters, but the file contains " + customValues[i].length + " custom parameters");
						}
						
						for (int j = 0; j < Math.min(customValues[i].length, customNames[i].length); j++) {
							try {
								if (customValues[i][j] instanceof NullTuple) {
									continue;
								}
								if (customNames[i][j] == null) {
									System.err.println("Warning: A parameter was discarded for object: " + p);
								} else if (customValues[i][j] == null) {
									new Throwable("Map Error: Value of parameter " + customNames[i][j] + " was null for object: " + p).printStackTrace();
								} else {
									((Customizable)p).setParameterValue(customNames[i][j], customValues[i][j]);
								}
							} catch (Exception e) {
								System.err.println("Map Error: Could not assign custom parameter value from file: ");
								e.printStackTrace();
							}
						}
						// The object is notified with flag 16 after its custom parameters are set.
						p.transformationChanged((byte)16);
					}
					if (linkOps[i] != null) {
						linkOps[i].offset(offset);
						linkOps[i].apply(me);
					}
				}
				Pair<Placeable, String> objectWithBadName;
				// Unique names are generated after every object has its stored name, so generated
				// ones cannot clash with names applied later.
				while ((objectWithBadName = objectsWithBadNames.poll()) != null) {
					objectWithBadName.a.setName(me.getUniqueName(objectWithBadName.a, objectWithBadName.b));
				}

				if (!addToCurrent) {
					// Old objects are destroyed only after the new map loaded without error.
					for (Triplet<Placeable, Constructor<?>, Object[]> p : oldInstances) {
						p.a.destroy();
					}
				}
				return true;
			} catch (Operation.OperationFailedException e) {
				// A merge adds to the current list, so only the objects from offset on are its own.
				for (Triplet<Placeable, Constructor<?>, Object[]> p : me.worldObjects.subList(offset, me.worldObjects.size())) {
					p.a.destroy();
				}
				me.worldObjects.subList(offset, me.worldObjects.size()).clear();
				me.worldObjects = oldInstances;
				me.mapSettings = oldMapSettings;
				me.mapSettings.objectGroupRoot.transplant(oldGroups, true);
				World.me.rebuildHeightMaps(oldMapData, false);
				World.me.setWaterZ(oldMapData.waterZ, false);
				throw new IllegalArgumentException("Could not complete the loaded operations... ", e);
			}
		} catch (Exception e) {
			System.err.println("Unexpected error while reading file.");
			if (me != null && me.editorUI != null) {
				me.editorUI.message("MapData " + name + " is corrupt and could not be loaded.");
			}
			e.printStackTrace();
			return false;
		} finally {
			// Runs on success and failure: the loading flag clears before the UI update, streams
			// close, the octree is invalidated and undo history is wiped, since stored indices no
			// longer refer to the same objects.
			me.isLoadingMap = false;
			me.mapDataChanged(World.me.getCurrentMapData());
			Calc.forceClose(objIn);
			Calc.forceClose(is);
			World.me.invalidateOctree();
			me.clearUndo();
			if (!addToCurrent) {
				OpaqueGeometryBatcher.me.readBatchSizes(name);
			}
			
			if (me.isEditingEnabled()) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						me.editorUI.rebuild(me.mapSettings, me.getPivotObject(), me.getCheckpointNames());
					}
				});
			}
		}
	}

	/**
	 * Collects Checkpoint names in list order from me's objects.
	 */
	protected String[] getCheckpointNames() {
		java.util.ArrayList<String> list = new ArrayList<String>();
		for (Triplet<Placeable, Constructor<?>, Object[]> p : me.getSelectableObjects()) {
			if (p.a instanceof Checkpoint) {
				list.add(((Checkpoint)p.a).getName());
			}
		}
		String[] checkpoints = new String[list.size()];
		list.toArray(checkpoints);
		return checkpoints;
	}
	
	/**
	 * Returns null when no bytes remain, which callers treat as end of data; Kryo errors are
	 * rethrown with the stream position and target class.
	 */
	private static <T> T readKryoObject(Kryo kryo, Input input, Class<T> type) throws IOException {
		if (input.available() <= 0) {
			return null;
		}
		try {
			return kryo.readObject(input, type);
		} catch (KryoException e) {
			throw new KryoException("Kryo error at " + input.position() + " for class " + type.getSimpleName() + ": " + e.getMessage(), e);
		}
	}
	
	/**
	 * Suppressed while loading; loadMap calls it from its finally block once the flag is cleared.
	 */
	public void mapDataChanged(MapData newData) {
		if (editorUI != null && !isLoadingMap) {
			editorUI.mapDataChanged(newData, getCheckpointNames());
		}
	}
	
	private void clearUndo() {
		Arrays.fill(stateList, null);
		Arrays.fill(undoList, null);
		Arrays.fill(redoList, null);
		Arrays.fill(redoList, null);
		Arrays.fill(undoCountList, null);
		Arrays.fill(undoStringList, null);
		undoListPosition = 0;
	}
	
	/**
	 * Sanitises a name and makes it unique. A four-character extension becomes a suffix (rock.mesh
	 * becomes rock_mesh), characters other than letters, digits and underscore are removed,
	 * leading characters that cannot start an identifier are dropped, and an empty result becomes
	 * object.
	 */
	public String getUniqueName(Placeable src, String defaultName) {
		if (defaultName.length() >= 5 && defaultName.charAt(defaultName.length() - 5) == '.') {
			// Turn a four-character file extension into an underscore suffix
			defaultName = defaultName.substring(0, defaultName.length() - 5) + '_' + defaultName.substring(defaultName.length() - 4);
		}
		defaultName = defaultName.replaceAll("[^A-Za-z0-9_]+", "");
		while (defaultName.length() > 0 && !Character.isJavaIdentifierStart(defaultName.charAt(0))) {
			defaultName = defaultName.substring(1);
		}
		if (defaultName.isEmpty()) {
			defaultName = "object";
		}
		if (!isUniqueName(src, defaultName)) {
			int cnt;
			// A trailing _dddd counter is resumed: with tree_0007 taken the search starts at 7 and
			// yields tree_0008 if that is free; otherwise counting starts at 1.
			if (defaultName.length() >= 5 && defaultName.charAt(defaultName.length() - 5) == '_') {
				try {
					cnt = Integer.parseInt(defaultName.substring(defaultName.length() - 4));
					defaultName = defaultName.substring(0, defaultName.length() - 5);
				} catch (NumberFormatException e) {
					cnt = 1;
				}
			} else {
				cnt = 1;
			}
			DecimalFormat f = new DecimalFormat("0000");
			while (!isUniqueName(src, defaultName + '_' + f.format(cnt))) {
				cnt++;
			}
			defaultName = defaultName + '_' + f.format(cnt);
		}
		return defaultName;
	}

	/**
	 * Checks Java identifier rules character by character; reserved words such as class pass.
	 */
	public static boolean isValidName(String name) {
		if (name == null || name.isEmpty()) {
			return false;
		}
		if (!Character.isJavaIdentifierStart(name.charAt(0))) {
			return false;
		}
		for (int i = 1; i < name.length(); i++) {
			if (!Character.isJavaIdentifierPart(name.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An object never conflicts with itself. The cache can answer false at once only when src is
	 * non-null; otherwise the list is scanned, caching each name with its index as the loop passes
	 * it.
	 */
	public boolean isUniqueName(Placeable src, String name) {
		ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> ps = worldObjects;
		Integer cached = nameToIndexCache.get(name);
		if (cached != null && cached < ps.size() && ps.get(cached) != null && name.equals(ps.get(cached).a.getName()) && ps.get(cached).a != src && src != null) {
			return false;
		}
		for (int i = 0; i < ps.size(); i++) {
			Triplet<Placeable, Constructor<?>, Object[]> p = ps.get(i);
			nameToIndexCache.put(p.a.getName(), i);
			if (p.a != src && p.a.getName() != null && p.a.getName().equals(name)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only sets the flag; step acts on it on its next run while editing is enabled.
	 */
	public void editorClosed() {
		editorClosed = true;
	}
}
