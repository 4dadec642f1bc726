/*
 * Lets the player try a fullscreen display mode picked on DisplayModeSelectScreen and reverts it
 * unless they accept it. The OK button drives three phases. In BEGIN it applies the mode and
 * starts a countdown. In TEST it stores the mode in Main.winSettings and reapplies the saved
 * fullscreen state. In ERROR it simply leaves. stepWithoutConfiguration counts the timer down, and
 * escape (reached by Cancel, by timeout or from ERROR) restores the window from the saved settings
 * and reopens the previous screen.
 */
package menu;

import com.jogamp.opengl.GL2;

import display.DisplayModeID;

import java.util.ArrayList;

import main.Main;

public class DisplayModeTestScreen extends MenuScreen<Configurable> {
	
	private static enum Phase {
		BEGIN,
		TEST,
		ERROR
	}
	
	private static final int WAIT_TIMER = 16;
	private static final int CHANGE_TIME = 1;
	
	private Phase phase = Phase.BEGIN;
	
	private Selectable<Object> okButton;
	private Selectable<Object> cancelButton;
	
	/**
	 * Cleared only when applying the mode fails, which hides Cancel from drawing, selection and
	 * navigation so that OK is the only way out.
	 */
	private boolean showCancelButton = true;
	
	private DisplayModeID mode;
	private Exception err;
	
	/**
	 * Steps left before TEST reverts by itself; set to 480 when the mode is applied and
	 * decremented only while in TEST.
	 */
	private int timer;
	
	private DisplayModeSelectScreen oldScreen;
	
	private static final int xOffset = 32;
	private static final int yOffset = 180;
	private static final int buttonWidth = 576;
	private static final int buttonHeight = 48;
	public DisplayModeTestScreen(final MenuMan menuMan, DisplayModeSelectScreen oldScreen, final DisplayModeID mode) {
		super(menuMan);
		this.oldScreen = oldScreen;
		this.mode = mode;
		okButton = new Selectable<Object>(null, xOffset, yOffset, buttonWidth, buttonHeight) {
			
			@Override
			public Selectable<?> down() {
				return showCancelButton? cancelButton : null;
			}
			
			// Releases that end off the button are ignored. A failed setFullscreen moves to ERROR,
			// highlights OK and returns false. In TEST the release is acted on only once the timer
			// is below 450.
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted) return false;
				
				if (phase == Phase.BEGIN) {
					try {
						Main.window.setFullscreen(mode);
						phase = Phase.TEST;
						timer = 480;
						highlight = cancelButton;
						MenuMan.playConfirm();
					} catch (Exception e) {
						err = e;
						phase = Phase.ERROR;
						showCancelButton = false;
						highlight = this;
						e.printStackTrace();
						return false;
					}
				} else if (phase == Phase.ERROR) {
					escape(mouse);
				} else if (phase == Phase.TEST && timer < 450) {
					MenuMan.playConfirm();
					// The mode is stored first so that the following call and any later escape use
					// it; since the test forced fullscreen on, the window is switched back off
					// here if the setting says windowed.
					Main.winSettings.fullscreenMode = mode;
					if (Main.winSettings.isFullscreen) {
						Main.window.setFullscreen(mode);
					} else {
						Main.window.disableFullscreen();
					}
					menuMan.showMenu(new DisplayScreen(menuMan), mouse);
				} else {
					return false;
				}
				return true;
			}
			
			@Override
			public void highlight() {
				if (!disabled()) {
					highlight = this;
				}
			}
		};
		cancelButton = new Selectable<Object>(null, xOffset, yOffset+2*buttonHeight, buttonWidth, buttonHeight) {
			
			// While OK is hidden, moving up from Cancel leads nowhere.
			@Override
			public Selectable<?> up() {
				return disabled()? null : okButton;
			}
			
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted) return false;
				
				escape(mouse);
				return true;
			}
			
			@Override
			public void highlight() {
				if (showCancelButton) {
					highlight = this;
				}
			}
		};
		highlight = okButton;
	}
	
	@Override
	protected void stepWithoutConfiguration() {
		super.stepWithoutConfiguration();
		
		// On reaching zero the timer reverts exactly as Cancel does, passing false for mouse.
		if (phase == Phase.TEST) {
			timer--;
			if (timer <= 0) {
				escape(false);
			}
		}
	}
	
	@Override
	public void render(GL2 gl, float interp) {
		// The previous screen is drawn first, then covered by a 640x360 quad in the skin colour at
		// 85% opacity.
		oldScreen.render(gl, interp);
		gl.glColor4f(menuMan.skin[0], menuMan.skin[1], menuMan.skin[2], 0.85f);
		gl.glBegin(GL2.GL_TRIANGLE_STRIP); {
			gl.glVertex2f(0, 0);
			gl.glVertex2f(640, 0);
			gl.glVertex2f(0, 360);
			gl.glVertex2f(640, 360);
		} gl.glEnd();
		
		if (!disabled()) {
			MenuMan.drawButton(gl, okButton, highlight, mouseHover, false);
		}
		if (showCancelButton) {
			MenuMan.drawButton(gl, cancelButton, highlight, mouseHover, false);
		}
		
		final int tyOffset = 24 + kirsty48.getFont().getSize()/5;
		final int txOffset = 0;
		gl.glPushMatrix(); {
			gl.glTranslatef(txOffset, tyOffset, 0);
			gl.glScalef(1, -1, 0);
			kirsty48.setColor(1, 1, 1, 1);
			kirsty48.begin3DRendering();
			if (!disabled()) {
				String str = text("OK", null);
				// Text is drawn at scale 0.5, so a quarter of the unscaled bounds width is half
				// its drawn width; y is negated because the matrix flips the vertical axis.
				kirsty48.draw3D(str, okButton.x() + okButton.width()/2 - (float)kirsty48.getBounds(str).getWidth()/4, -okButton.y(), 0f, 0.5f);
			}
			if (showCancelButton) {
				String str = text("Cancel", null);
				kirsty48.draw3D(str, cancelButton.x() + cancelButton.width()/2 - (float)kirsty48.getBounds(str).getWidth()/4, -cancelButton.y(), 0f, 0.5f);
			}
			
			// basic text
			kirsty48.setColor(0, 0, 0, 1);
			String[] lines = null;
			if (phase == Phase.BEGIN) {
				lines = new String[] {
						mode.name(),
						text("TestBegin1", "The selected display mode will now be tested."),
						text("TestBegin2", "Please wait for it to revert if there is a problem."),
				};
			} else if (phase == Phase.ERROR) {
				lines = new String[] {
						mode.name(),
						text("TestError", "The selected display mode cannot be used."),
						err.getMessage() != null ? err.getMessage() : err.toString(),
				};
			} else if (phase == Phase.TEST) {
				if (disabled()) {
					lines = new String[] {
							mode.name(),
							text("TestWait", "Please wait..."),
					};
				} else {
					// Seconds shown are 1+timer/30 with integer division, so timer 449 shows 15
					// and timer 29 shows 1.
					lines = new String[] {
							mode.name(),
							text("TestEnd1", "Press OK to keep this setting."),
							text("TestEnd2", "Reverting in [quant, second, _1]...", 1+timer/30),
					};
				}
			}
			if (lines != null) {
				for (int i = 0; i < lines.length; i++) {
					// lines are centred vertically around the middle of the screen
					String str = lines[i];
					// Lines are 0.75 font sizes apart. With three lines the offsets are 1.5, 0.5
					// and -0.5 steps, so the first line sits highest.
					float yy = (kirsty48.getFont().getSize()*0.75f)*(lines.length/2f-i);
					kirsty48.draw3D(str, 320-(float)kirsty48.getBounds(str).getWidth()/4, -90+yy, 0f, 0.5f);
				}
			}
			
			kirsty48.end3DRendering();
		} gl.glPopMatrix();
	}
	
	/**
	 * True only for timer 480 down to 451 in TEST; during that window OK is neither drawn, listed
	 * nor highlightable.
	 */
	private boolean disabled() {
		if (phase == Phase.TEST && timer > 450) {
			return true;
		}
		return false;
	}
	
	@Override
	public void putSelectables(ArrayList<Selectable<?>> buf) {
		if (!disabled()) buf.add(okButton);
		if (showCancelButton) buf.add(cancelButton);
	}

	@Override
	public void destroy() {}
	
	/**
	 * Main.winSettings still holds the previous fullscreenMode unless OK accepted the new one, so
	 * this undoes an unaccepted test.
	 */
	@Override
	protected void escape(boolean mouse) {
		MenuMan.playBack();
		if (Main.winSettings.isFullscreen) {
			Main.window.setFullscreen(Main.winSettings.fullscreenMode);
		} else {
			Main.window.disableFullscreen();
		}
		menuMan.showMenu(oldScreen, mouse);
	}
	
}
