package game;

import static org.junit.Assert.assertTrue;

import com.jogamp.newt.event.KeyEvent;

import mechanics.PonyData;

import main.GameLoopAdapter;
import main.GameState;
import main.GameStateAdapter;
import main.GameStateManager;
import main.Main;
import main.Scene;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The player, standing on the floor of the map the editor starts on, takes the third follow-up
 * attack (state 28) as FollowUp2 hands it on, with W held as a player going on with the combo
 * does, and must lunge forward before its hit. Then it takes a maned appearance drawn without
 * outlines, whose hair must get no outline model. The game runs in a process of its own, as in
 * {@link WorldEditorTest}.
 */
public class PonyTest {
	
	private static final String LUNGED = "PonyTest: lunged", NO_HAIR_OUTLINE = "PonyTest: no hair outline";
	private static String out;
	private static int steps = -1;
	private static double forward;
	
	public static void main(String[] args) {
		GameStateManager.addGameStateListener(new GameStateAdapter() {
			@Override
			public void gameStateInstated(GameState g) {
				if (g == Scene.me && steps < 0)
					steps = 0;
			}
		});
		GameStateManager.addGameLoopListener(new GameLoopAdapter() {
			@Override
			public void postStep() {
				if (steps < 0 || ++steps < 60)
					return;
				Player p = Player.me;
				if (steps == 60) { // settled on the floor by now
					EpisodePlayTest.key(KeyEvent.EVENT_KEY_PRESSED, KeyEvent.VK_W, 'w');
					p.setState(28);
				} else if (p.state == 28) {
					forward = Math.max(forward, p.speed.clone().sub(p.getRestSpeed()).dot(p.vX));
				} else {
					System.out.println("forward speed " + forward);
					if (forward > 0.2)
						System.out.println(LUNGED);
					PonyData maned = PonyData.OXFORD;
					maned.renderOutlines = false;
					GameStateManager.setCurrent(Scene.me); // as IOH does for the scene's input
					p.setAppearance(maned);
					GameStateManager.setCurrent(null);
					if (p.hairModel != null && p.hairModelE == null)
						System.out.println(NO_HAIR_OUTLINE);
					Main.quit();
				}
			}
		});
		Main.main(args);
	}
	
	@BeforeClass
	public static void runGame() throws Exception {
		out = WorldEditorTest.runGame(PonyTest.class);
	}
	
	@Test
	public void thirdFollowUpLungesForward() {
		assertTrue(out, out.contains(LUNGED));
	}
	
	@Test
	public void hairOfAnAppearanceWithoutOutlinesGetsNoOutline() {
		assertTrue(out, out.contains(NO_HAIR_OUTLINE));
	}
}
