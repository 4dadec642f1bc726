package game;

import static org.junit.Assert.assertTrue;

import game.environment.Water;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import main.GameLoopListener;
import main.GameState;
import main.GameStateAdapter;
import main.GameStateManager;
import main.Main;
import main.Scene;

import org.junit.Test;

import util.V3D;

/**
 * Water placed in the world editor where the player stands: the pony swims up from the floor under
 * it and must keep a finite position and speed. The editor runs in a process of its own, as in
 * {@link WorldEditorTest}.
 */
public class WaterSwimTest {
	
	private static final String SWAM = "WaterSwimTest: swam";
	private static int steps = -1;
	private static boolean swam;
	
	public static void main(String[] args) {
		GameStateManager.addGameStateListener(new GameStateAdapter() {
			@Override
			public void gameStateInstated(GameState g) {
				if (g != Scene.me || WorldEditor.me.isEditingEnabled())
					return;
				try {
					WorldEditorTest.call("toggleEditingEnabled"); // the Tab key
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				WorldEditor.me.enqueueRunnable(() -> {
					try {
						V3D at = Player.me.pos.clone().add(-100, -100, 48); // the surface 16 to 80 above the pony
						WorldEditorTest.place(Water.class.getConstructor(V3D.class, boolean.class, int.class, int.class), at, false, 1, 1);
						steps = 0;
					} catch (Throwable t) {
						t.printStackTrace(System.out);
						Main.quit();
					}
				});
			}
		});
		GameStateManager.addGameLoopListener(new GameLoopListener() {
			@Override
			public void postStep() {
				if (steps < 0)
					return;
				swam |= Player.me.state == Pony.SWIM;
				if (!Double.isFinite(Player.me.pos.len() + Player.me.speed.len())) {
					System.out.println("step " + steps + ": position " + Player.me.pos + ", speed " + Player.me.speed);
					Main.quit();
				} else if (++steps == 150) {
					if (swam)
						System.out.println(SWAM);
					Main.quit();
				}
			}
			
			@Override public void preStep() {}
			@Override public void step() {}
			@Override public void preRender(float timeMod) {}
			@Override public void postRender(float timeMod) {}
		});
		Main.main(args);
	}
	
	@Test
	public void ponyInWaterKeepsFinitePositionAndSpeed() throws Exception {
		new File("gamerunning.flag").delete();
		Path log = Files.createTempFile("waterSwim", ".log");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), WaterSwimTest.class.getName(), "editorEnabled", "noErrorHandler")
				.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		if (!p.waitFor(180, TimeUnit.SECONDS))
			p.destroyForcibly().waitFor();
		String out = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
		Files.delete(log);
		assertTrue(out, out.contains(SWAM));
	}
}
