package game;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;
import com.esotericsoftware.kryo.util.MapReferenceResolver;
import game.environment.VolLimitedVCylinderBase;
import game.environment.World;

import graphics.GFX;
import graphics.HPRF;
import graphics.VertexF;

import gui.EditorUI;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import main.Main;

import mechanics.AltEnumSerializer;
import mechanics.AltFieldSerializer;
import mechanics.AltMapSerializer;
import mechanics.CaveLinkable;
import mechanics.CompatibleEnumSerializer;
import mechanics.CompatibleOwgEnumSerializer;
import mechanics.ObjRefreshServer;
import mechanics.OwgEnumSerializer;
import mechanics.editor.EditorListener;
import mechanics.editor.MapLocalEditorSettings;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StateInfo;
import mechanics.editor.WorldEditorSettings;
import util.IOrderHashSet;
import util.MutableInteger;
import util.OwgEnum;
import util.Pair;
import util.Property;
import util.PropertyListener;
import util.PropertyModifier;
import util.TranslatingClassResolver;
import util.Triplet;
import util.V3D;

public class WorldEditor extends Entity {

	public enum Pivot {
		INDIVIDUAL_ORIGINS, MEAN, FIRST_SELECTED, LAST_SELECTED;
	}
	public static final String EDITOR_ENABLED_ARG = "editorEnabled";

	public enum Trans {
		NONE, INITIAL_PLACEMENT, TRANSLATION, ROTATION, SCALE, BOXSELECT, LINK, METADATA;
	}
	public enum Axes {
		VIEW, X, Y, Z, LOCAL_X, LOCAL_Y, LOCAL_Z, YZ, XZ, XY, LOCAL_YZ, LOCAL_XZ, LOCAL_XY;
		static Axes[] values = values();
		static Axes get(int i) { return values[i]; }
		int i() { return ordinal(); }
	}

	/**
	 * HashMap to stash refactored class names. e.g., if a class is renamed from foo.bar to whee.bleh, or moved to a different directory, foo.bar -> whee.bleh
	 */
	public static final HashMap<String, Class<?>> refactorings = new HashMap<>();
	static {
		refactorings.put("game.RedBlob", Blob.class);
		refactorings.put("game.environment.VolLimitedVCylinder$Faces", VolLimitedVCylinderBase.Faces.class);
		refactorings.put("game.environment.VolLimitedVCylinder$Parameters", VolLimitedVCylinderBase.Parameters.class);
		refactorings.put("game.RecordedMotion", RecordedMotion.RecordedMotionData.class);
	}
	public static Kryo getKryo(boolean useCompatibleSerializer, boolean useCompatibleEnumSerializers, boolean useCustomMapSerializer) {
		TranslatingClassResolver customResolver = new TranslatingClassResolver();
		for(Map.Entry<String, Class<?>> e : refactorings.entrySet()) {
			customResolver.addTranslation(e.getKey(), e.getValue());
		}
		Kryo kryo = new Kryo(customResolver, new MapReferenceResolver()) {
			@Override
			public <T> T newInstance(Class<T> type) {
				// check for a no-args constructor; otherwise fall back to placeholders for known types
				try {
					if(type.getDeclaredConstructor() == null) {
						throw new NoSuchMethodException();
					}
					return super.newInstance(type);
				} catch(NoSuchMethodException e) {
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
					if(HPRF.class.isAssignableFrom(type)) {
						System.err.println("Error: please do not use HPRF objects in serialization");
						HPRF dummy = GFX.genHPRF(35044, 0, false, false, false, false, false, "dummy");
						dummy.addVertex(new VertexF(new float[3], null, null, null, null));
						dummy.addIndex(0);
						dummy.end();
						return (T) dummy;
					}
					System.err.println("Error: " + type.getSimpleName() + " has no no-args constructor, failing gracelessly");
				}
				return null;
			}
		};
		if(useCompatibleSerializer) {
			kryo.setDefaultSerializer(CompatibleFieldSerializer.class);
		} else {
			kryo.setDefaultSerializer(AltFieldSerializer.class);
		}
		kryo.setClassLoader(Main.modClassLoader);
		if(useCompatibleEnumSerializers) {
			kryo.addDefaultSerializer(Enum.class, CompatibleEnumSerializer.class);
			kryo.addDefaultSerializer(OwgEnum.class, CompatibleOwgEnumSerializer.class);
		} else {
			kryo.addDefaultSerializer(Enum.class, AltEnumSerializer.class);
			kryo.addDefaultSerializer(OwgEnum.class, OwgEnumSerializer.class);
		}
		if(useCustomMapSerializer) {
			kryo.addDefaultSerializer(Map.class, AltMapSerializer.class);
		}

		// serialize V3D as its three components
		kryo.register(V3D.class, new Serializer<V3D>() {

			@Override
			public V3D read(Kryo kryo, Input inp, Class<V3D> type) {
				try {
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
	private interface Condition2D {
		public boolean test(double x, double y);
	}

	private ObjRefreshServer objRefreshServer = null;

	private final Queue<Runnable> eventQueue = new LinkedList<Runnable>();

	private final IOrderHashSet<EditorListener> listeners = new IOrderHashSet<EditorListener>();
	protected final int MAX_UNDO_LIST_SIZE = 128;
	protected StateInfo[] stateList = new StateInfo[MAX_UNDO_LIST_SIZE];
	protected Operation[] undoList = new Operation[MAX_UNDO_LIST_SIZE];
	protected Operation[] redoList = new Operation[MAX_UNDO_LIST_SIZE];
	protected MutableInteger[] undoCountList = new MutableInteger[MAX_UNDO_LIST_SIZE];
	protected String[] undoStringList = new String[MAX_UNDO_LIST_SIZE];
	/**
	 * points at next blank undo slot
	 */
	protected int undoListPosition = 0;

	WorldEditorSettings settings;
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
	protected Operation.ConstructorInvoker constructorOp = null;
	protected Operation.Transformation inverseTransformationOp = null;
	protected Operation.VisualOperation inverseVisualOp = null;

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

	protected WeakHashMap<Placeable, Integer> indexCache = new WeakHashMap<>();

	protected ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> worldObjects = new ArrayList<Triplet<Placeable, Constructor<?>, Object[]>>();

	protected IOrderHashSet<Integer> selectedIndices = new IOrderHashSet<Integer>();

	protected IOrderHashSet<CaveLinkable> barriers;
	// index -- section ID
	protected ArrayList<ArrayList<CaveLinkable>> caveLinkablesBySectionID;

	protected Placeable highlightedObject = null;

	protected boolean isLoadingMap = false;
	protected boolean editingEnabled = false;
	// true after the startup stuff is done
	protected boolean instancesStarted = false;

	protected int mouseStartX, mouseStartY;
	protected V3D pivot = new V3D();
	protected boolean translationOnly = false;
	protected Axes currentAxesMode = Axes.VIEW;
	protected boolean useDepthBuffer = false;
	protected String numberInput = null;
	protected boolean numberNegative;
	protected boolean boxSelectStarted = false;
	protected boolean boxSelectCircle = false;
	protected boolean linkReverse = false;
	protected Trans currentTransformation = Trans.NONE;
	public final EditorUI editorUI;
	protected boolean editorClosed;

	private static final EditorListener[] NO_LISTENERS = new EditorListener[0];
	public static final int NUM_BACKUPS = 16;

	public static final DecimalFormat threeDecimal = new DecimalFormat("0.000");
	// this character should never occur naturally in a string that is intended to be an argument in some Placeable instance instantiation argument list
	private static final char CONSTRUCTOR_BEGIN_CHAR = 'o';

	// map initialization deserialization
	private static final char TRANSFORMATION_BEGIN_STRING = 't';
	private static final char VISUAL_BEGIN_STRING = 'v';
	private static final char CUSTOM_BEGIN_STRING = 'c';
	private static final char LINK_BEGIN_STRING = 'l';

	//////////////////////////////////////////////////////////////////////////////////
	////////////////////////// Startup init, API for init ////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////

	public static WorldEditor me = null;

	public WorldEditor() {
		super(new V3D());
		isPermanent = true;
		me = this;
		settings = new WorldEditorSettings();
		mapSettings = new MapLocalEditorSettings();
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
		settings.pivotMode.setOwner(new PropertyModifier<Pivot>() {
			@Override
			public Pivot parameterModification(Property<? extends Pivot> prop, Pivot oldValue, Pivot newValue) {
				// don't change the pivot mode during a transformation
				if(currentTransformation == Trans.ROTATION || currentTransformation == Trans.TRANSLATION || currentTransformation == Trans.SCALE) {
					return oldValue;
				} else if(oldValue != newValue) {
					// switching to or from first-selected pivot changes which object the UI shows
					if(editorUI != null && (oldValue == Pivot.FIRST_SELECTED || newValue == Pivot.FIRST_SELECTED)) {
						editorUI.selectionChanged(getPivotObject(), getCheckpointNames());
					}
					return newValue;
				}
				return oldValue;
			}
		});
		new Cursor3D(new V3D());

		editorUI = new EditorUI(this);
	}
}
