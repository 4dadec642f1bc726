package game;

import static org.junit.Assert.assertTrue;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;

import game.environment.World;
import game.esoteric.Checkpoint;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import main.GameState;
import main.GameStateAdapter;
import main.GameStateManager;
import main.Main;
import main.Scene;

import mechanics.MapData;
import mechanics.editor.Linkable;
import mechanics.editor.MapLocalEditorSettings;
import mechanics.editor.ObjectGroup;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;

import org.junit.BeforeClass;
import org.junit.Test;

import util.V3D;

/**
 * Runs the world editor as main.Main editorEnabled does, in the module folder (002_game/) under
 * the display in DISPLAY, and works it through WorldEditor's own calls: place, transform, undo
 * and redo, save and load. Main.die ends its process with System.exit, so the game runs in a
 * process of its own, entered through {@link #main(String[])}; the tests read what it printed.
 */
public class WorldEditorTest {
	
	private static final String MAP = "junitWorldEditorTest", EDIT_OK = "WorldEditorTest: edit ok", SAVE_LOAD_OK = "WorldEditorTest: save/load ok",
			REMOVE_OK = "WorldEditorTest: remove ok", CREATE_OK = "WorldEditorTest: create ok",
			FAILED_MERGE_OK = "WorldEditorTest: failed merge ok", MERGE_UNTRANSFORMED_OK = "WorldEditorTest: merge untransformed ok";
	private static String out;
	
	/** The game's process: once the scene is up, turns editing on and runs the checks in the editor's step. */
	public static void main(String[] args) {
		whenEditing(() -> {
			try {
				edit();
				System.out.println(EDIT_OK);
				saveAndLoad();
				System.out.println(SAVE_LOAD_OK);
			} catch (Throwable t) {
				t.printStackTrace(System.out);
			}
			try {
				removeKeepsLaterSelection();
				System.out.println(REMOVE_OK);
			} catch (Throwable t) {
				t.printStackTrace(System.out);
			}
			try {
				createEndsPlacementOfSelected();
				System.out.println(CREATE_OK);
			} catch (Throwable t) {
				t.printStackTrace(System.out);
			}
			try {
				failedMergeKeepsObjects();
				System.out.println(FAILED_MERGE_OK);
			} catch (Throwable t) {
				t.printStackTrace(System.out);
			}
			try {
				mergesObjectWithoutTransformation();
				System.out.println(MERGE_UNTRANSFORMED_OK);
			} catch (Throwable t) {
				t.printStackTrace(System.out);
			}
			Main.quit();
		});
		Main.main(args);
	}
	
	/** Once the scene is first up, turns editing on as the Tab key does and runs r in the editor's step. */
	static void whenEditing(Runnable r) {
		GameStateManager.addGameStateListener(new GameStateAdapter() {
			private boolean done;
			
			@Override
			public void gameStateInstated(GameState g) {
				if (done || g != Scene.me || WorldEditor.me.isEditingEnabled())
					return;
				done = true;
				try {
					call("toggleEditingEnabled");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				WorldEditor.me.enqueueRunnable(r);
			}
		});
	}
	
	/** Runs main's main with editorEnabled and noErrorHandler in a process of its own and returns what it printed. */
	static String runGame(Class<?> main) throws Exception {
		// One left by a run that crashed would open the settings editor first.
		new File("gamerunning.flag").delete();
		Path log = Files.createTempFile(main.getSimpleName(), ".log");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), main.getName(), "editorEnabled", "noErrorHandler")
				.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		if (!p.waitFor(180, TimeUnit.SECONDS))
			p.destroyForcibly().waitFor();
		String out = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
		Files.delete(log);
		return out;
	}
	
	/** The editor's key-bound calls (Tab, Ctrl+Z, Ctrl+Y) are private. */
	static void call(String name) throws Exception {
		Method m = WorldEditor.class.getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(WorldEditor.me);
	}
	
	static void check(boolean ok, String what) {
		if (!ok)
			throw new AssertionError(what);
	}
	
	static int place(Constructor<?> c, Object... params) {
		Operation.ConstructorInvoker op = new Operation.ConstructorInvoker(c, params, true, null);
		check(WorldEditor.me.execute(op, new Operation.InverseConstructorInvoker(op), "place", true), "placing " + c);
		return op.getIndex();
	}
	
	/** Places an object, moves it, deletes it, and undoes and redoes each step. */
	static void edit() throws Exception {
		WorldEditor w = WorldEditor.me;
		final int n = w.getNumObjects();
		final int i = place(Checkpoint.class.getConstructor(V3D.class), new V3D(10, 20, 30));
		check(w.getNumObjects() == n + 1 && w.getObject(i) instanceof Checkpoint, "placed");
		check(w.getObject(i).getName() != null, "named");
		w.setSelectedIndices(Collections.singleton(i), true, true);
		w.startTransformation(WorldEditor.Trans.TRANSLATION);
		w.getObject(i).getPosition().add(5, 0, 0);
		w.endCurrentTransformation(false);
		check(w.getObject(i).getPosition().x() == 15, "moved");
		call("undo");
		check(w.getObject(i).getPosition().x() == 10, "move undone");
		call("undo");
		call("undo");
		check(w.getNumObjects() == n, "placing undone");
		call("redo");
		call("redo");
		check(w.getNumObjects() == n + 1 && w.getObject(i).getPosition().x() == 10, "placing redone");
		call("redo");
		check(w.getObject(i).getPosition().x() == 15, "move redone");
		Operation.Destroyer destroyer = new Operation.Destroyer(new Integer[] {i});
		check(w.execute(destroyer, new Operation.Reviver(destroyer), "delete", true), "deleting");
		check(w.getNumObjects() == n, "deleted");
		call("undo");
		check(w.getNumObjects() == n + 1 && w.getObject(i).getPosition().x() == 15, "delete undone");
		call("redo");
		check(w.getNumObjects() == n, "delete redone");
	}
	
	/** Saves a map with a named, linked and customized object, and loads it back. */
	static void saveAndLoad() throws Exception {
		WorldEditor w = WorldEditor.me;
		final int a = place(Checkpoint.class.getConstructor(V3D.class), new V3D(1, 2, 3));
		final int b = place(SavePoint.class.getConstructor(V3D.class, SavePoint.SavePointType.class, boolean.class), new V3D(4, 5, 6), SavePoint.SavePointType.PLAIN, false);
		final Checkpoint cp = (Checkpoint) w.getObject(a);
		cp.setName("junitStart");
		w.execute(new Operation.CustomOperation(cp, Checkpoint.Parameters.HUMAN_READABLE_NAME, "Start"), Operation.NO_OPERATION, "custom", true);
		final Operation unlinked = new Operation.LinkOperation(cp, (Linkable) w.getObject(b));
		cp.addLink((Linkable) w.getObject(b));
		w.execute(new Operation.LinkOperation(cp, (Linkable) w.getObject(b)), unlinked, "link", false, true, false);
		final int n = w.getNumObjects();
		WorldEditor.saveMap(MAP);
		check(new File(MapData.DIR, MAP + ".dat").isFile(), "map file written");
		check(WorldEditor.loadMap(MAP, false), "map loaded");
		check(w.getNumObjects() == n, "object count after loading");
		Placeable p = w.getObject("junitStart");
		check(p instanceof Checkpoint && p != cp && p.getPosition().equals(new V3D(1, 2, 3)), "checkpoint restored");
		check("Start".equals(((Checkpoint) p).getParameterValue(Checkpoint.Parameters.HUMAN_READABLE_NAME)), "custom parameter restored");
		Linkable[] links = ((Linkable) p).getLinks();
		check(links.length == 1 && links[0] instanceof SavePoint && ((SavePoint) links[0]).getPosition().equals(new V3D(4, 5, 6)), "link restored");
	}
	
	/** Removes an object placed before a selected one; the selection stays on that object. */
	static void removeKeepsLaterSelection() throws Exception {
		WorldEditor w = WorldEditor.me;
		final int a = place(Checkpoint.class.getConstructor(V3D.class), new V3D(1, 0, 0));
		final int b = place(Checkpoint.class.getConstructor(V3D.class), new V3D(2, 0, 0));
		final Placeable pb = w.getObject(b);
		w.setSelectedIndices(Collections.singleton(b), true, false);
		w.removeSelectableObject(w.getSelectableObjects().get(a));
		check(w.isSelected(pb), "later object still selected after removal");
	}
	
	/** Creates an object while another awaits its initial placement; the placement ends first. */
	static void createEndsPlacementOfSelected() throws Exception {
		WorldEditor w = WorldEditor.me;
		Operation.ConstructorInvoker op = new Operation.ConstructorInvoker(Checkpoint.class.getConstructor(V3D.class), new Object[] {new V3D(1, 0, 0)}, false, null);
		check(w.execute(op, new Operation.InverseConstructorInvoker(op), "place", true), "placing with initial placement");
		final Placeable first = w.getObject(op.getIndex());
		final int b = place(Checkpoint.class.getConstructor(V3D.class), new V3D(2, 0, 0));
		check(w.isSelected(w.getObject(b)) && !w.isSelected(first), "new object selected instead");
	}
	
	/** A checkpoint that cannot be created while failing is set, as an object of a map that no longer loads. */
	public static class FailingCheckpoint extends Checkpoint {
		static boolean failing;
		
		public FailingCheckpoint(V3D pos) {
			super(pos);
			if (failing)
				throw new IllegalStateException("cannot be created");
		}
	}
	
	/** Merges a map in which one grouped object cannot be created; the objects and groups already there stay. */
	static void failedMergeKeepsObjects() throws Exception {
		WorldEditor w = WorldEditor.me;
		final int i = place(FailingCheckpoint.class.getConstructor(V3D.class), new V3D(1, 0, 0));
		final ObjectGroup root = w.getMapSettings().objectGroupRoot;
		new ObjectGroup(root.getGroupMap(), root.getObjectMemberships(), "junitMerge").setParent(root);
		root.getObjectMemberships().put(i, "junitMerge");
		WorldEditor.saveMap(MAP);
		final int n = w.getNumObjects();
		final Placeable first = w.getObject(0);
		final String groups = root.getGroupMap().keySet() + " " + root.getObjectMemberships();
		FailingCheckpoint.failing = true;
		check(!WorldEditor.loadMap(MAP, true), "merge failed");
		FailingCheckpoint.failing = false;
		check(w.getNumObjects() == n && w.getObject(0) == first && !first.isDestroyed(), "objects kept after a failed merge");
		check(groups.equals(root.getGroupMap().keySet() + " " + root.getObjectMemberships()), "groups kept after a failed merge");
	}
	
	/** Merges a map whose only object has no transformation record. */
	static void mergesObjectWithoutTransformation() throws Exception {
		WorldEditor w = WorldEditor.me;
		final int n = w.getNumObjects();
		Kryo kryo = WorldEditor.getKryo(true, true, true);
		try (Output o = new Output(new FileOutputStream(new File(MapData.DIR, MAP + ".dat")))) {
			o.write(1);
			o.write("VERSION_009".getBytes(StandardCharsets.US_ASCII));
			o.write(0);
			kryo.writeObject(o, new MapLocalEditorSettings());
			kryo.writeObject(o, World.me.getCurrentMapData());
			kryo.writeObject(o, 1);
			kryo.writeObject(o, 'o');
			kryo.writeObject(o, Checkpoint.class);
			kryo.writeObject(o, new Class<?>[] {V3D.class});
			kryo.writeObject(o, new Object[] {new V3D(7, 8, 9)});
		}
		check(WorldEditor.loadMap(MAP, true) && w.getNumObjects() == n + 1, "merged");
	}
	
	@BeforeClass
	public static void runEditor() throws Exception {
		out = runGame(WorldEditorTest.class);
		new File(MapData.DIR, MAP + ".dat").delete();
		new File("res/generated/" + MAP + ".bak1").delete();
	}
	
	@Test
	public void placesMovesUndoesAndRedoes() {
		assertTrue(out, out.contains(EDIT_OK));
	}
	
	@Test
	public void savedMapLoadsBackTheSameObjects() {
		assertTrue(out, out.contains(SAVE_LOAD_OK));
	}
	
	@Test
	public void removingAnObjectKeepsTheSelectionOfLaterOnes() {
		assertTrue(out, out.contains(REMOVE_OK));
	}
	
	@Test
	public void creatingAnObjectEndsAPlacementInProgress() {
		assertTrue(out, out.contains(CREATE_OK));
	}
	
	@Test
	public void failedMergeKeepsTheObjectsAlreadyThere() {
		assertTrue(out, out.contains(FAILED_MERGE_OK));
	}
	
	@Test
	public void mergesAnObjectWithoutTransformationRecord() {
		assertTrue(out, out.contains(MERGE_UNTRANSFORMED_OK));
	}
}
