/*
 * Builds the pause menu as a fixed column of buttons: Resume, Documents, Options, an optional Mods
 * button, Load Checkpoint, and Exit to Main Menu. Mods is added only when ModsScreen has entries
 * for the pause context. Exit goes through a confirmation screen whose cancel builds a new
 * PauseScreen. Render adds the blob and star sticker counts to the standard screen.
 */
package menu;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import java.util.ArrayList;

public class PauseScreen extends FixedNavigationScreen {

	private ArrayList<Selectable<ButtonInfo>> allButtons;

	public PauseScreen(MenuMan menuMan) {
		super(menuMan, text(PauseScreen.class, "PauseTitle", "Pause"));
		// The mod check runs first so the row height can shrink before any button is made.
		boolean hasMods = !ModsScreen.isEmpty(ModsScreen.MenuContext.PAUSE_MENU);
		if (hasMods) {
			// Each row is 8 pixels shorter when a sixth button will be added.
			buttonHeight -= 8;
		}
		allButtons = new ArrayList<>();
		button(text("Resume", null), null, GFX.tex("m_play").tex[0]);
		button(text("DocumentsButton", "Documents"), new MenuAction() {
			@Override
			public void run(boolean mouse) {
				menuMan.showMenu(new BooksScreen(menuMan), mouse);
			}
		}, GFX.tex("m_docs").tex[0]);
		button(text("Options", null), new MenuAction() {
			@Override
			public void run(boolean mouse) {
				menuMan.showMenu(new OptionsScreen(menuMan), mouse);
			}
		}, GFX.tex("m_options").tex[0]);
		if (hasMods) {
			button(text("Mods", null), new MenuAction() {
				@Override
				public void run(boolean mouse) {
					menuMan.showMenu(new ModsScreen(menuMan, ModsScreen.MenuContext.PAUSE_MENU), mouse);
				}
			}, GFX.tex("m_mods").tex[0]);
		}
		button(text("LoadCheckpointButton", "Load Checkpoint"), new MenuAction() {
			@Override
			public void run(boolean mouse) {
				menuMan.showMenu(new LoadGameScreen(menuMan), mouse);
			}
		}, GFX.tex("m_reload").tex[0]);
		button(text("ExitToMainMenuButton", "Exit to Main Menu"), new MenuAction() {
			@Override
			public void run(boolean mouse) {
				// Confirming exits to the main menu; declining shows a fresh pause screen rather
				// than going back.
				menuMan.showMenu(new ConfirmScreen(
					menuMan,
					new MenuAction() {
						@Override
						public void run(boolean mouse) {
							menuMan.exitToMainMenu(mouse);
						}
					},
					new MenuAction() {
						@Override
						public void run(boolean mouse) {
							menuMan.showMenu(new PauseScreen(menuMan), mouse);
						}
					},
					text("QuitTitle", "Exit"),
					text("Quit1", "Any unsaved progress will be lost."),
					text("Quit2", "Is this ok?")
				), mouse);
			}
		}, GFX.tex("m_quit").tex[0]);
		// The clamp handles the button count of five or six, so a remembered row of 5 maps to
		// index 4 when Mods is absent.
		highlight = allButtons.get(Math.min(allButtons.size() - 1, getPreferredY()));
	}

	@Override
	protected ArrayList<Selectable<ButtonInfo>> getAllButtons() {
		return allButtons;
	}

	@Override
	protected void escape(boolean mouse) {
		MenuMan.playBack();
		// Unlike the other screens, escape returns through goBack instead of building the root
		// menu.
		menuMan.goBack(null);
	}
	
	@Override
	public void render(GL2 gl, float interp){
		super.render(gl, interp);
		drawBlobCount(gl, menuMan, xOffset);
		drawStarStickerCount(gl, xOffset);
	}
}
