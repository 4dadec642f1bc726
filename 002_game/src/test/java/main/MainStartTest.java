package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import menu.MenuMan;

import org.junit.Test;

/**
 * Starts the game as a user does: main.Main in its working folder (the module folder, 002_game/)
 * under the display in DISPLAY. Main.die ends its process with System.exit, so the game runs in a
 * process of its own, entered through {@link #main(String[])}.
 */
public class MainStartTest {
	
	/**
	 * The child process prints this line once the main menu is up, and the test looks for it in
	 * the captured output.
	 */
	private static final String MAIN_MENU_ON_STACK = "MainStartTest: main menu on the stack";
	
	/** The game's process: Main.main, and the main menu's Quit (Main.quit) once the menu is up. */
	public static void main(String[] args) {
		GameStateManager.addGameStateListener(new GameStateAdapter() {
			@Override
			public void gameStateInstated(GameState g) {
				// The intro (Oddwarg) is popped and the menu state under it takes over.
				if (g instanceof MenuMan && !GameStateManager.containsClass(Oddwarg.class)) {
					System.out.println(MAIN_MENU_ON_STACK);
					Main.quit();
				}
			}
		});
		Main.main(args);
	}
	
	@Test
	public void startsToTheMainMenuAndQuitsThroughDie() throws Exception {
		File flag = new File("gamerunning.flag");
		// One left by a run that crashed would open the settings editor first.
		flag.delete();
		// Rounded down to a whole second because some file systems keep modification times only to
		// the second. A settings file written in the same second still passes.
		long start = System.currentTimeMillis()/1000*1000;
		Path log = Files.createTempFile("mainStart", ".log");
		// Uses the same JVM and class path as the test, so the child runs this class's main. The
		// "noErrorHandler" argument is passed on to Main.main.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), MainStartTest.class.getName(), "noErrorHandler")
				.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// A process that hangs is killed and waited for, so that its log is complete and exitValue
		// can be read.
		boolean ended = p.waitFor(180, TimeUnit.SECONDS);
		if (!ended)
			p.destroyForcibly().waitFor();
		String out = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
		Files.delete(log);
		assertTrue("The game did not end:\n" + out, ended);
		assertTrue(out, out.contains(MAIN_MENU_ON_STACK));
		assertEquals(out, 0, p.exitValue());
		// Main.die writes the settings and deletes the flag.
		for (String name : new String[] {"window.txt", "audio.txt", "graphics.txt"})
			assertTrue(name + " not written:\n" + out, new File(name).lastModified() >= start);
		assertFalse(out, flag.exists());
	}
	
}
