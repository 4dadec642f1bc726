package game;

import static org.junit.Assert.assertTrue;

import game.environment.Water;

import main.GameLoopAdapter;
import main.GameStateManager;
import main.Main;

import org.junit.Test;

import util.V3D;

/**
 * Water placed in the world editor where the player stands: the pony swims up from the floor under
 * it and must keep a finite position and speed. The editor runs in a process of its own, as in
 * {@link WorldEditorTest}.
 */
public class WaterSwimTest {
	
	private static final String SWAM = "WaterSwimTest: swam";
	/**
	 * -1 until the water is placed, then counts steps after that.
	 */
	private static int steps = -1;
	private static boolean swam;
	
	public static void main(String[] args) {
		WorldEditorTest.whenEditing(() -> {
			try {
				V3D at = Player.me.pos.clone().add(-100, -100, 48); // the surface 16 to 80 above the pony
				WorldEditorTest.place(Water.class.getConstructor(V3D.class, boolean.class, int.class, int.class), at, false, 1, 1);
				steps = 0;
			} catch (Throwable t) {
				t.printStackTrace(System.out);
				Main.quit();
			}
		});
		GameStateManager.addGameLoopListener(new GameLoopAdapter() {
			@Override
			public void postStep() {
				if (steps < 0)
					return;
				// Set once any step swims, and never cleared.
				swam |= Player.me.state == Pony.SWIM;
				// The sum is not finite if either length is NaN or infinite; quitting here prints
				// no SWAM.
				if (!Double.isFinite(Player.me.pos.len() + Player.me.speed.len())) {
					System.out.println("step " + steps + ": position " + Player.me.pos + ", speed " + Player.me.speed);
					Main.quit();
				} else if (++steps == 150) {
					if (swam)
						System.out.println(SWAM);
					Main.quit();
				}
			}
		});
		Main.main(args);
	}
	
	@Test
	public void ponyInWaterKeepsFinitePositionAndSpeed() throws Exception {
		String out = WorldEditorTest.runGame(WaterSwimTest.class);
		assertTrue(out, out.contains(SWAM));
	}
}
