package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.esoteric.EnemySpawner;
import game.esoteric.TriggerBitmap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import main.GameLoopAdapter;
import main.GameStateManager;
import main.Main;

import mechanics.MapData;
import mechanics.PonyData;
import mechanics.editor.Linkable.DefaultMessage;

import menu.CreditsScreen;
import menu.MenuMan;

import org.junit.BeforeClass;
import org.junit.Test;

import util.V3D;

/**
 * Objects whose art the program ships as placeholders, in the world editor as a user places them:
 * editor classes and every pony drawn for some steps, an enemy spawned in a play-test, then the
 * credits screen pushed as a map's PythonScript does. The editor runs in a process of its own, as
 * in {@link WorldEditorTest}; from BEGIN on, no line may warn or report an exception.
 */
public class PlacedObjectsPlayTest {
	
	/**
	 * Each test checks the log between BEGIN and its own marker, so output before BEGIN is not
	 * checked.
	 */
	private static final String BEGIN = "PlacedObjectsPlayTest: begin", DRAWN = "PlacedObjectsPlayTest: drawn",
			SPAWNED = "PlacedObjectsPlayTest: enemy spawned", CREDITS = "PlacedObjectsPlayTest: credits rolling";
	private static String out;
	/**
	 * -1 until the objects are placed, then counts game loop steps; both the listener and the
	 * entity below read it.
	 */
	private static int steps = -1;
	private static EnemySpawner spawner;
	
	public static void main(String[] args) {
		WorldEditorTest.whenEditing(() -> {
			try {
				System.out.println(BEGIN);
				// Placed 300 along x from the player, the pad 300 across from that, the ponies 100
				// back and the spawner 24 up.
				V3D at = Player.me.pos.clone().add(300, 0, 0);
				WorldEditorTest.place(Waterfall.class.getConstructor(V3D.class, boolean.class, int.class), at, true, 0);
				WorldEditorTest.place(CloudGate.class.getConstructor(V3D.class, String.class, String.class, double.class), at, "torus.obj", null, 1.0);
				WorldEditorTest.place(TriggerBitmap.class.getConstructor(V3D.class, String.class, float.class, float.class), at, "square.png", 1f, 1f);
				WorldEditorTest.place(IceDoor.class.getConstructor(V3D.class), at);
				WorldEditorTest.place(ElectricPad.class.getConstructor(V3D.class), at.clone().add(0, 300, 0));
				WorldEditorTest.place(TimedLever.class.getConstructor(V3D.class), at);
				// One CutscenePony for each PonyData value, all at the same spot.
				for (PonyData d : PonyData.values(PonyData.class))
					WorldEditorTest.place(CutscenePony.class.getConstructor(V3D.class, PonyData.class), at.clone().add(0, -100, 0), d);
				spawner = (EnemySpawner) WorldEditor.me.getObject(WorldEditorTest.place(EnemySpawner.class.getConstructor(V3D.class, EnemySpawner.SpawnableEnemies.class), at.clone().add(0, 0, 24), EnemySpawner.SpawnableEnemies.Minion));
				// Runs in the Scene's step, where a linked trigger pushes and a script runs.
				new Entity(new V3D()) {
					{
						isPermanent = true;
						visible = false;
					}
					
					@Override
					public void step() {
						super.step();
						// Steps 40 and 180 come after the play-test starts at step 30.
						if (steps == 40) {
							spawner.push(spawner, DefaultMessage.TriggerOn); // as a linked trigger delivers it
						} else if (steps == 180) {
							if (spawner.getSpawnedEnemy() != null && !spawner.getSpawnedEnemy().isDestroyed())
								System.out.println(SPAWNED);
							// The script in the README's editor section.
							GameStateManager.pushGameState(new MenuMan(false, m -> new CreditsScreen(m)));
						}
					}
				};
				steps = 0;
			} catch (Throwable t) {
				t.printStackTrace(System.out);
				Main.quit();
			}
		});
		GameStateManager.addGameLoopListener(new GameLoopAdapter() {
			@Override
			public void step() {
				// Nothing counts before placement; step 480 ends the run and passes only if a
				// MenuMan state is still up.
				if (steps >= 0 && ++steps == 480) {
					if (GameStateManager.containsClass(MenuMan.class))
						System.out.println(CREDITS);
					Main.quit();
				} else if (steps == 30) {
					System.out.println(DRAWN);
					// Queued to the editor, where the toggle runs in its own turn.
					WorldEditor.me.enqueueRunnable(() -> {
						try {
							WorldEditorTest.call("toggleEditingEnabled"); // a play-test
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					});
				}
			}
		});
		Main.main(args);
	}
	
	@BeforeClass
	public static void runEditor() throws Exception {
		// The play-test saves the map as "null" and makes it the default map: both are put back after.
		Path[] written = {Paths.get(MapData.DIR, "null.dat"), Paths.get("res/defaultMap.txt")};
		// A null entry means the file was absent, and it is deleted again afterwards.
		byte[][] kept = new byte[written.length][];
		for (int i = 0; i < written.length; i++)
			kept[i] = Files.exists(written[i]) ? Files.readAllBytes(written[i]) : null;
		out = WorldEditorTest.runGame(PlacedObjectsPlayTest.class);
		for (int i = 0; i < written.length; i++) {
			if (kept[i] == null)
				Files.deleteIfExists(written[i]);
			else
				Files.write(written[i], kept[i]);
		}
	}
	
	private static void assertSeenWithNoWarning(String marker) {
		assertTrue(out, out.contains(BEGIN) && out.contains(marker));
		// Only output from BEGIN up to the marker is searched.
		String run = out.substring(out.indexOf(BEGIN), out.indexOf(marker));
		// MULTILINE lets $ match each line end, so "Exception" ending a line counts, as does
		// "Exception:" anywhere.
		assertFalse(run, Pattern.compile("Warning:|Exception(:|$)", Pattern.MULTILINE).matcher(run).find());
	}
	
	@Test
	public void editorClassesAndEveryPonyDrawWithTheirArt() {
		assertSeenWithNoWarning(DRAWN);
	}
	
	@Test
	public void spawnerBringsOnItsEnemyInAPlayTest() {
		assertSeenWithNoWarning(SPAWNED);
	}
	
	@Test
	public void creditsScreenRollsFromAScriptsCall() {
		assertSeenWithNoWarning(CREDITS);
	}
}
