/*
 * Asks whether to skip the running cutscene. Yes stores 0 as the preferred choice, plays the
 * confirm sound, stops the music and leaves the menu, skipping the cutscene in the callback. No
 * stores 1 and leaves; the stored value picks the initial choice the next time.
 */
package menu;

import audio.Audio;

import game.Root;

public class SkipCutsceneScreen extends ConfirmScreen {
	
	public SkipCutsceneScreen(MenuMan menuMan) {
		super(menuMan,
		new MenuAction() {
			@Override public void run(boolean mouse) {
				MenuScreen.setPreferredY(SkipCutsceneScreen.class, 0);
				MenuMan.playConfirm();
				Audio.stopMusic(0);
				// The skip runs as the goBack callback.
				menuMan.goBack(new Runnable() {
					@Override
					public void run() {
						Root.skipCutscene();
					}
				});
			}
		}, text(SkipCutsceneScreen.class, "Yes", null),
		new MenuScreen.MenuAction() {
			@Override public void run(boolean mouse) {
				MenuScreen.setPreferredY(SkipCutsceneScreen.class, 1);
				MenuMan.playBack();
				menuMan.goBack(null);
			}
		}, text(SkipCutsceneScreen.class, "No", null),
		getPreferredY(SkipCutsceneScreen.class, 1),
		text(SkipCutsceneScreen.class, "SkipTitle", "Skip Cutscene"),
		text(SkipCutsceneScreen.class, "Skip1", "Do you want to skip"),
		text(SkipCutsceneScreen.class, "Skip2", "the current cutscene?"));
	}
	
}
