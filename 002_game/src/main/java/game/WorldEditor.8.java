package game;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import game.environment.World;
import game.esoteric.Checkpoint;
import game.rendering.OpaqueGeometryBatcher;
import graphics.HPRF;

import gui.EditorUI;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import javax.swing.SwingUtilities;

import main.GameStateManager;
import mechanics.MapData;
import mechanics.editor.Customizable;
import mechanics.editor.MapLocalEditorSettings;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StateInfo;
import util.Calc;
import util.MutableInteger;
import util.NullTuple;
import util.Pair;
import util.Triplet;
import util.V3D;

public class WorldEditor extends Entity {
	public static WorldEditor me;
	protected StateInfo[] stateList = new StateInfo[128];
	protected Operation[] undoList = new Operation[128];
	protected Operation[] redoList = new Operation[128];
	protected MutableInteger[] undoCountList = new MutableInteger[128];
	protected String[] undoStringList = new String[128];
	protected int undoListPosition = 0;
	MapLocalEditorSettings mapSettings;
	// Bounded cache of object name -> index in worldObjects
	protected LinkedHashMap<String, Integer> nameToIndexCache = new LinkedHashMap<String, Integer>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Integer> entry) {
			if (size() > 10000) {
				return true;
			}
			return false;
		}
	};
	protected ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> worldObjects = new ArrayList<Triplet<Placeable, Constructor<?>, Object[]>>();

	protected boolean isLoadingMap = false;

	public final EditorUI editorUI;
	protected boolean editorClosed;
	
	public static boolean loadMap(String name, boolean addToCurrent) {
		GameStateManager.loadingScreen(0, GameStateManager.lang1.text("LoadScreenLoadMap1", "Loading Map \"[_1]\"", name), false);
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
			char[] versionString = new char[11];
			for (int i = 0; i < versionString.length; i++) {
				char c = (char)is.read();
				if (c >= (char)176) {
					c -= (char)128;
				}
				versionString[i] = c;
			}
			String version = new String(versionString);
			int versionIndex = Integer.parseInt(version.substring(8, 11));
			System.out.print(version + '(' + versionIndex + ')' + "... ");
			
			if (versionIndex >= 8) {
				is.read(); // Read the compression marker byte
			}
			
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
			mapLocalEditorSettings.hideSurface.addListener(new WorldEditorClosure15());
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
					if (dataChar.equals('t')) {
						Operation.Transformation.TransformationData trans;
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
			
			if (count != size) {
				throw new IllegalArgumentException("Warning: Expected " + size + " instances in list, but found " + count);
			}
			
			ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> oldInstances = me.worldObjects;
			if (!addToCurrent) {
				me.worldObjects = new ArrayList<Triplet<Placeable, Constructor<?>, Object[]>>();
			}
			MapData oldMapData = World.me.getCurrentMapData();
			MapLocalEditorSettings oldMapSettings = me.mapSettings;
			try {
				Queue<Pair<Placeable, String>> objectsWithBadNames = new LinkedList<Pair<Placeable, String>>();
				int offset = (addToCurrent) ? oldInstances.size() : 0;
				if (addToCurrent) {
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
						if ((transOps[i].mask & 0x40) != 0 && !me.isUniqueName(null, transOps[i].name)) {
							System.err.println("Warning: Merged name is not unique: " + transOps[i].name + ", generating new name but cannot refactor scripts...");
							transOps[i].skipApplyingName = true;
						}
					}
				}
				for (int i = 0; i < consOps.length; i++) {
					GameStateManager.loadingScreen(0.3 + ((double)i / consOps.length) * 0.2, GameStateManager.lang1.text("LoadScreenCreateObjs", "Creating Objects"), false);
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
						p.transformationChanged((byte)16);
					}
					if (linkOps[i] != null) {
						linkOps[i].offset(offset);
						linkOps[i].apply(me);
					}
				}
				Pair<Placeable, String> objectWithBadName;
				while ((objectWithBadName = objectsWithBadNames.poll()) != null) {
					objectWithBadName.a.setName(me.getUniqueName(objectWithBadName.a, objectWithBadName.b));
				}

				if (!addToCurrent) {
					for (Triplet<Placeable, Constructor<?>, Object[]> p : oldInstances) {
						p.a.destroy();
					}
				}
				return true;
			} catch (Operation.OperationFailedException e) {
				for (Triplet<Placeable, Constructor<?>, Object[]> p : me.worldObjects) {
					p.a.destroy();
				}
				me.worldObjects = oldInstances;
				me.mapSettings = oldMapSettings;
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

	public void editorClosed() {
		editorClosed = true;
	}
}
