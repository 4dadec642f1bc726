/*
 * Offers a fixed column of settings buttons, each opening a sub-screen through menuMan.showMenu,
 * plus a Go Back button. The graphics and audio screens both reuse GenericConfigScreen, each given
 * a writable and a live settings object; only graphics also passes its preset values, and audio
 * passes null. Escape and the root menu are the way back out.
 */
package menu;

import graphics.GFX;

import java.util.ArrayList;

import main.Main;

import settings.GraphicsPreset;

/**Includes Display, Graphics and Audio options. */
public class OptionsScreen extends FixedNavigationScreen {
	
	private ArrayList<menu.Selectable<ButtonInfo>> allButtons = new ArrayList<>();

	public OptionsScreen(MenuMan menuMan) {
		super(menuMan, text(OptionsScreen.class, "Options", null));
		// Controls configuration shows three icons: controller, keyboard and mouse.
		button(text("ConfigureControlsButton", "Configure Controls"), new MenuAction() {
			@Override
			public void run(boolean mouse) {
				menuMan.showMenu(new MappingScreen(menuMan), mouse);
			}
		}, GFX.tex("m_controller").tex[0], GFX.tex("m_keyboard").tex[0], GFX.tex("m_mouse").tex[0]);
		button(text("DisplayOptionsButton", "Display Options"), new MenuAction() {
			@Override
			public void run(boolean mouse) {
				menuMan.showMenu(new DisplayScreen(menuMan), mouse);
			}
		}, GFX.tex("m_television").tex[0]);
		button(text("GraphicsOptionsButton", "Graphics Options"), new MenuAction() {
			@Override
			public void run(boolean mouse) {
				menuMan.showMenu(new GenericConfigScreen(menuMan, Main.writableGFXSettings, Main.gfxSettings, "Graphics", GraphicsPreset.values()), mouse);
			}
		}, GFX.tex("m_pencil").tex[0]);
		button(text("AudioOptionsButton", "Audio Options"), new MenuAction() {
			@Override
			public void run(boolean mouse) {
				menuMan.showMenu(new GenericConfigScreen(menuMan, Main.writableAudioSettings, Main.audioSettings, "Audio", null), mouse);
			}
		}, GFX.tex("m_speaker").tex[0]);
		// Go Back is given no action here, and its label is passed without text lookup.
		button("Go Back", null, GFX.tex("m_goback").tex[0]);
		// The first highlight is the button at the remembered preferred row.
		highlight = allButtons.get(getPreferredY());
	}
	
	@Override
	protected ArrayList<menu.Selectable<ButtonInfo>> getAllButtons() {
		return allButtons;
	}

	@Override
	protected void escape(boolean mouse) {
		// The back sound plays before the switch to the root menu.
		MenuMan.playBack();
		menuMan.showMenu(menuMan.createRootMenu(), mouse);
	}
}
