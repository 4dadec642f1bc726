/*
 * Shows the display options as a vertical list of buttons: a fullscreen toggle, an entry to
 * DisplayModeSelectScreen, a keep-mode-on-focus-loss toggle that exists only under the NEWT window
 * library, and a back button. Each button stores its list index as thing, and the shared up/down
 * logic wraps around the list by that index, so every thing must equal the button's position.
 * Toggles change Main.winSettings directly. escape, reached from the back button, saves those
 * settings and opens OptionsScreen.
 */
package menu;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import java.util.ArrayList;

import main.Main;

import settings.WindowLibrary;

public class DisplayScreen extends MenuScreen<Configurable> {
	
	/**
	 * Holds the buttons in navigation and drawing order.
	 */
	private ArrayList<Selectable<?>> allButtons;
	/**
	 * keepUnfocusedDMButton stays null unless NEWT is in use, and render checks for that before
	 * drawing its checkmark.
	 */
	private Selectable<Integer> fullScreenButton, displayModeButton, keepUnfocusedDMButton, okButton;
	
	private static final int xOffset = 32;
	private static final int yOffset = 32;
	private static final int buttonWidth = 576;
	private static final int buttonHeight = 48;
	public DisplayScreen(final MenuMan menuMan) {
		super(menuMan);
		int index = 0;
		allButtons = new ArrayList<>();
		// Buttons stack 48 pixels apart from y 32. Under NEWT that puts fullscreen at 32, mode at
		// 80, keep-unfocused at 128 and back at 176; without NEWT, back sits at 128.
		allButtons.add(fullScreenButton = new Selectable<Integer>(index, xOffset, yOffset + index*buttonHeight, buttonWidth, buttonHeight) {

			@Override
			public Selectable<?> up() {
				// Wraps around: moving up from index 0 goes to the last button, which is the back
				// button at index 3 under NEWT.
				if (thing == 0) return allButtons.get(allButtons.size()-1);
				return allButtons.get(thing-1);
			}
			
			@Override
			public Selectable<?> down() {
				if (thing == allButtons.size()-1) return allButtons.get(0);
				return allButtons.get(thing+1);
			}
			
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted) return false;
				MenuMan.playConfirm();
				// Flips the current state; the checkmark and the Yes/No text read isFullscreen
				// again on the next render.
				Main.setFullScreen(!Main.winSettings.isFullscreen);
				return true;
			}
			
			@Override
			public void highlight() {
				highlight = this;
				// Records this row as preferred; the constructor reads it back through
				// getPreferredY to pick the starting highlight.
				setPreferredY(thing);
			}
		});
		index++;
		allButtons.add(displayModeButton = new Selectable<Integer>(index, xOffset, yOffset + index*buttonHeight, buttonWidth, buttonHeight) {

			@Override
			public Selectable<?> up() {
				if (thing == 0) return allButtons.get(allButtons.size()-1);
				return allButtons.get(thing-1);
			}
			
			@Override
			public Selectable<?> down() {
				if (thing == allButtons.size()-1) return allButtons.get(0);
				return allButtons.get(thing+1);
			}
			
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted) return false;
				MenuMan.playConfirm();
				menuMan.showMenu(new DisplayModeSelectScreen(menuMan), mouse);
				return true;
			}
			
			@Override
			public void highlight() {
				highlight = this;
				setPreferredY(thing);
			}
		});
		index++;
		if (Main.winSettings.windowLibrary == WindowLibrary.NEWT) {
			allButtons.add(keepUnfocusedDMButton = new Selectable<Integer>(index, xOffset, yOffset + index*buttonHeight, buttonWidth, buttonHeight) {
		
				@Override
				public Selectable<?> up() {
					if (thing == 0) return allButtons.get(allButtons.size()-1);
					return allButtons.get(thing-1);
				}
				
				@Override
				public Selectable<?> down() {
					if (thing == allButtons.size()-1) return allButtons.get(0);
					return allButtons.get(thing+1);
				}
				
				@Override
				public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
					if (!isStillHighlighted) return false;
					MenuMan.playConfirm();
					// Only flips the flag; it is written out when escape saves the settings.
					Main.winSettings.keepUnfocusedDM = !Main.winSettings.keepUnfocusedDM;
					return true;
				}
				
				@Override
				public void highlight() {
					highlight = this;
					setPreferredY(thing);
				}
			});
			// index advances only when this button exists, so the back button always takes the
			// next free slot.
			index++;
		}
		allButtons.add(okButton = new Selectable<Integer>(index, xOffset, yOffset + index*buttonHeight, buttonWidth, buttonHeight) {

			@Override
			public Selectable<?> up() {
				if (thing == 0) return allButtons.get(allButtons.size()-1);
				return allButtons.get(thing-1);
			}
			
			@Override
			public Selectable<?> down() {
				if (thing == allButtons.size()-1) return allButtons.get(0);
				return allButtons.get(thing+1);
			}
			
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted) return false;
				escape(mouse);
				return true;
			}
			
			@Override
			public void highlight() {
				highlight = this;
				setPreferredY(thing);
			}
		});
		index++;
		// getPreferredY must be below the button count, or the get call throws.
		highlight = allButtons.get(getPreferredY());
	}

	@Override
	public void render(GL2 gl, float interp) {
		for (Selectable<?> b: allButtons) {
			MenuMan.drawButton(gl, b, highlight, mouseHover, false);
		}
		
		gl.glColor3f(1, 1, 1);
		// The icon and checkmarks sit in a 24-pixel square, 32 pixels in from each button's right
		// edge and 12 down.
		MenuMan.drawIcon(gl, okButton.x() + okButton.width() - 32, okButton.y() + 12, 24, 24, GFX.tex("m_goback").tex[0]);
		MenuMan.drawCheckmark(gl, fullScreenButton.x() + fullScreenButton.width() - 32, fullScreenButton.y() + 12, 24, Main.winSettings.isFullscreen);
		if (keepUnfocusedDMButton != null) {
			MenuMan.drawCheckmark(gl, keepUnfocusedDMButton.x() + keepUnfocusedDMButton.width() - 32, keepUnfocusedDMButton.y() + 12, 24, Main.winSettings.keepUnfocusedDM);
		}
		
		int tyOffset = 24 + (int)(dueDate96.getFont().getSize()*0.44f);
		
		String str = "?";
		
		int txOffset = 0;
		tyOffset = 24 + kirsty48.getFont().getSize()/5;
		gl.glPushMatrix(); {
			gl.glTranslatef(txOffset, tyOffset, 0);
			gl.glScalef(1, -1, 0);
			kirsty48.setColor(1, 1, 1, 1);
			kirsty48.begin3DRendering();
				// Each button gets a label 32 pixels from its left. Every button except back also
				// gets a value right-aligned 40 pixels from its right edge; text is at half scale,
				// so half the unscaled bounds width is its drawn width.
				for (Selectable<?> b: allButtons) {
						if (b == keepUnfocusedDMButton) {
							str = text("KeepUnfocusedDMToggle", "Keep Fullscreen Mode When Game Loses Focus");
						} else if (b == fullScreenButton) {
							str = text("FullscreenToggle", "Fullscreen");
						} else if (b == displayModeButton) {
							str = text("FullscreenMode", "Fullscreen Mode");
						} else if (b == okButton) {
							str = text("Go Back", null);
						}
						kirsty48.draw3D(str, b.x() + 32, -b.y(), 0f, 0.5f);
						
						if (b == keepUnfocusedDMButton) {
							str = Main.winSettings.keepUnfocusedDM? text("KeepUnfocusedDMTrue", "Yes") : text("KeepUnfocusedDMFalse", "No");
						} else if (b == fullScreenButton) {
							str = Main.winSettings.isFullscreen? text("FullscreenTrue", "Yes") : text("FullscreenFalse", "No");
						} else if (b == displayModeButton) {
							// The mode name is shown even while fullscreen is off.
							str = Main.winSettings.fullscreenMode.name();
						} else {
							str = null;
						}
						if (str != null) {
							kirsty48.draw3D(str, b.x() + b.width() - 40 - (int)(kirsty48.getBounds(str).getWidth()/2), -b.y(), 0f, 0.5f);
						}
				}
			kirsty48.end3DRendering();
		} gl.glPopMatrix();
		
	}

	@Override
	public void putSelectables(ArrayList<Selectable<?>> buf) {
		buf.addAll(allButtons);
	}

	@Override
	public void destroy() {}

	/**
	 * A mode accepted on DisplayModeTestScreen is written to winSettings there but persisted only
	 * by this save.
	 */
	@Override
	protected void escape(boolean mouse) {
		MenuMan.playBack();
		Main.winSettings.save();
		menuMan.showMenu(new OptionsScreen(menuMan), mouse);
	}

}
