package game;

import static org.junit.Assert.assertTrue;

import com.jogamp.newt.event.KeyEvent;

import game.environment.World;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.TimeUnit;

import main.GameLoopListener;
import main.GameState;
import main.GameStateAdapter;
import main.GameStateManager;
import main.Main;
import main.Oddwarg;
import main.Scene;

import mechanics.Episode;
import mechanics.SaveState;

import menu.MenuMan;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import util.V3D;

/**
 * Plays the shipped episode as a user starts it: main.Main to the main menu, then the episode's
 * save state through MenuMan.goBackAndLoadSaveState (what the New Game list does), so Root loads
 * its map and checkpoint. The W key is sent through the game window while the scene steps (D and
 * Space join it: a sharp turn and a jump while trotting), then the game is saved, left for the
 * exit world and loaded back. Main.die ends its process with
 * System.exit, so the game runs in a process of its own, entered through {@link #main(String[])},
 * in a copy of the working folder (its res/ linked) so its settings and saves stay there.
 */
public class EpisodePlayTest {
	
	/**
	 * Printed by the game process and searched for in its log, so each test passes only if its
	 * step was reached.
	 */
	private static final String MOVED = "EpisodePlayTest: moved", LOADED = "EpisodePlayTest: save loaded back";
	private static Path dir;
	/**
	 * The game process's whole output, read once before both tests.
	 */
	private static String out;
	
	/**
	 * Entry point of the game process; the listeners go in before Main.main so they see the first
	 * states.
	 */
	public static void main(String[] args) {
		Driver d = new Driver();
		GameStateManager.addGameStateListener(d);
		GameStateManager.addGameLoopListener(d);
		Main.main(args);
	}
	
	/**
	 * Works the game through its own joins as its states come up: the main menu starts the
	 * episode, the scene steps with W held, the pause menu exits to the main menu, which loads
	 * the save back.
	 */
	static class Driver extends GameStateAdapter implements GameLoopListener {
		/**
		 * The first episode in the list is the one played.
		 */
		final Episode ep = Episode.loadEpisodes().get(0);
		/**
		 * phase 0 waits for the main menu, 1 walks the scene, 2 is paused after saving, 3 is back
		 * at the main menu and 4 loaded back. steps counts scene steps in phase 1.
		 */
		int phase = 0, steps = 0;
		/**
		 * Where the walk began, checked again after the save is loaded.
		 */
		V3D start;
		
		@Override
		public void gameStateInstated(GameState g) {
			try {
				// Runs once: phase then moves on, and a menu with an Oddwarg state on the stack is
				// passed over.
				if (g instanceof MenuMan && phase == 0 && !GameStateManager.containsClass(Oddwarg.class)) {
					phase = 1; // New Game: what the episode list does
					((MenuMan) g).goBackAndLoadSaveState(ep.createSaveState());
				} else if (g instanceof MenuMan && phase == 2) {
					phase = 3; // the pause menu's Exit to Main Menu
					// Escape was pressed at step 22, and it is released here so it is not left
					// held.
					key(KeyEvent.EVENT_KEY_RELEASED, KeyEvent.VK_ESCAPE, '\u001b');
					((MenuMan) g).exitToMainMenu(false);
				} else if (g instanceof MenuMan && phase == 3) {
					check("exitWorld".equals(World.me.getCurrentMapData().name), "exit world loaded");
					SaveState loaded = null;
					// No break, so the last save named junitSave is the one used.
					for (SaveState l : SaveState.loadList())
						if (l.saveName.equals("junitSave"))
							loaded = l;
					check(loaded != null, "save listed");
					phase = 4; // Continue: what the load list does
					((MenuMan) g).goBackAndLoadSaveState(loaded);
				} else if (g == Scene.me && phase == 4) {
					check(ep.map.equals(World.me.getCurrentMapData().name), "map back");
					check(Player.me.pos.distance(start) < 1 && Player.me.getAppearance() == ep.player, "player back at " + Player.me.pos);
					System.out.println(LOADED);
					Main.quit();
				}
			} catch (Throwable t) {
				// A failed check is printed to the log, and the game quits without its marker, so
				// the matching test fails and shows the log.
				t.printStackTrace(System.out);
				Main.quit();
			}
		}
		
		@Override
		public void postStep() {
			// steps++ < 1 skips the first step of the loaded scene, so the first checked step has
			// steps 2.
			if (phase != 1 || !Scene.me.isInitd() || GameStateManager.containsClass(MenuMan.class) || steps++ < 1)
				return;
			try {
				// The Back bone's Y axis is the heading a pony takes when a turn ends: it must stay a
				// unit vector through a sharp turn and a jump while trotting.
				float[][] u = Player.me.back.units;
				// Sum of the squares of column 1, which has to stay within 0.01 of 1.
				check(Math.abs(u[0][1] * u[0][1] + u[1][1] * u[1][1] + u[2][1] * u[2][1] - 1) < 1e-2
						&& Double.isFinite(Player.me.pos.len()), "pose at step " + steps + ", player at " + Player.me.pos);
				// W goes down at step 2, D and Space at 8, Space comes up at 14, and D and W at
				// 22: 20 steps of walking.
				if (steps == 2) {
					check(ep.map.equals(World.me.getCurrentMapData().name) && Player.me.controls, "episode map loaded");
					start = Player.me.pos.clone();
					key(KeyEvent.EVENT_KEY_PRESSED, KeyEvent.VK_W, 'w');
				} else if (steps == 8) {
					key(KeyEvent.EVENT_KEY_PRESSED, KeyEvent.VK_D, 'd');
					key(KeyEvent.EVENT_KEY_PRESSED, KeyEvent.VK_SPACE, ' ');
				} else if (steps == 14) {
					key(KeyEvent.EVENT_KEY_RELEASED, KeyEvent.VK_SPACE, ' ');
				} else if (steps == 22) {
					key(KeyEvent.EVENT_KEY_RELEASED, KeyEvent.VK_D, 'd');
					key(KeyEvent.EVENT_KEY_RELEASED, KeyEvent.VK_W, 'w');
					// Fewer than 32 units from the start counts as not having moved.
					check(Player.me.pos.distance(start) > 32, "moved from " + start + " to " + Player.me.pos);
					System.out.println(MOVED);
					SaveState s = Root.createSaveState(false);
					s.setName("junitSave");
					// get throws after 10 seconds, and the catch below quits the game; a null
					// result counts as saved.
					check(s.save("junitSave").get(10, TimeUnit.SECONDS) == null, "saved");
					// Set before Escape, so the pause menu it opens is met in phase 2.
					phase = 2;
					key(KeyEvent.EVENT_KEY_PRESSED, KeyEvent.VK_ESCAPE, '\u001b');
				}
			} catch (Throwable t) {
				t.printStackTrace(System.out);
				Main.quit();
			}
		}
		
		@Override public void preStep() {}
		@Override public void step() {}
		@Override public void preRender(float timeMod) {}
		@Override public void postRender(float timeMod) {}
	}
	
	/** A key event through the game window, as the keyboard sends it. */
	static void key(short type, short key, char c) {
		// enqueueEvent with false does not wait for the event to be handled; key is passed as both
		// key code and key symbol.
		com.jogamp.newt.Window w = (com.jogamp.newt.Window) Main.canvas;
		w.enqueueEvent(false, KeyEvent.create(type, w, System.currentTimeMillis(), 0, key, key, c));
	}
	
	/**
	 * The AssertionError is caught by the driver, which prints it and quits.
	 */
	static void check(boolean ok, String what) {
		if (!ok)
			throw new AssertionError(what);
	}
	
	@BeforeClass
	public static void play() throws Exception {
		dir = Files.createTempDirectory("episodePlay");
		// The game reads and writes relative to its working folder, so the copy keeps settings and
		// saves out of the real one.
		Files.copy(new File("release.no").toPath(), dir.resolve("release.no"));
		Files.createSymbolicLink(dir.resolve("res"), new File("res").getAbsoluteFile().toPath());
		StringBuilder cp = new StringBuilder();
		// Classpath entries are made absolute because the child process starts in another folder.
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
			cp.append(new File(e).getAbsolutePath()).append(File.pathSeparator);
		Path log = dir.resolve("out.log");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", cp.toString(), EpisodePlayTest.class.getName(), "noErrorHandler")
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// After 180 seconds the process is killed, and its log is read as far as it got.
		if (!p.waitFor(180, TimeUnit.SECONDS))
			p.destroyForcibly().waitFor();
		out = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
	}
	
	/** Removes the copy of the working folder; the res link goes, not what it points to. */
	@AfterClass
	public static void clean() throws IOException {
		// walkFileTree does not follow links by default, so res is deleted as a link and its
		// target is kept.
		Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
				Files.delete(f);
				return FileVisitResult.CONTINUE;
			}
			
			@Override
			public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
				Files.delete(d);
				return FileVisitResult.CONTINUE;
			}
		});
	}
	
	@Test
	public void keyHeldMovesThePlayerOnTheEpisodeMap() {
		// The log is the failure message.
		assertTrue(out, out.contains(MOVED));
	}
	
	@Test
	public void savedGameLoadsBackMapPositionAndPony() {
		assertTrue(out, out.contains(LOADED));
	}
}
