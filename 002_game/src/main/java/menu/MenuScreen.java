/*
 * Base for menu screens. handle() routes each input event to a configuration handler while a
 * Configurable is being configured, and otherwise to default navigation. Default navigation pairs
 * a press on the highlighted Selectable with its inverse release, moves the highlight in four
 * directions and detects escape. step() turns the analog stick into repeating discrete moves and
 * then updates configuration or mouse highlighting. highlight, pressed and lastPressedEvent are
 * shared between these paths. Static helpers cover button roles, escape detection, localized text,
 * remembered Y positions per class and HUD counters.
 */
package menu;

import audio.Audio;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import game.Blob;
import game.Entity;

import graphics.BlendMode;
import graphics.GFX;
import graphics.GLTextRenderer;
import graphics.Tex;

import io.IOH;
import io.IOHEvent;
import io.IOHListener;
import io.controlMap.MenuButtonMode;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;

import main.GameState;
import main.Main;

import mechanics.AbstractWorld;
import mechanics.GlobalKeys;
import mechanics.MouseFading;

import util.Compass;
import util.V3D;

public abstract class MenuScreen<C extends Configurable> implements IOHListener {

	/**
	 * Static, so values keyed by menuKey() outlive screen instances.
	 */
	private static HashMap<Class<?>, Integer> preferredY = new HashMap<Class<?>, Integer>();
	
	public final TextRenderer kirsty48 = GFX.gfx.kirsty48.rasterizer;
	public final TextRenderer dueDate96 = GFX.gfx.dueDate96.rasterizer;

	public final MenuMan menuMan;
	
	protected C configuring = null;
	
	/**
	 * pressed is non-null only between a press and the event that is the inverse of
	 * lastPressedEvent.
	 */
	public Selectable<?> highlight;
	public Selectable<?> pressed;
	IOHEvent lastPressedEvent = null;
	
	/**
	 * Remember which button and input kind began the press, so the matching release method runs
	 * and drag blocking can apply.
	 */
	protected boolean actionIsPrimary;
	protected boolean actionIsMouse;
	
	protected boolean mouseHover = false;
	
	protected boolean useSecondaryControllerButtonsAsEscape = true;
	
	public MenuScreen(MenuMan menuMan) {
		this.menuMan = menuMan;
	}
	
	public void show() {}

	public abstract void render(GL2 gl, float delta);

	@Override
	public final void handle(IOHEvent e) {
		
		if(configuring != null)
			handleConfiguration(e, configuring);
		else
			handleWithoutConfiguration(e);

	}
	
	protected void handleWithoutConfiguration(IOHEvent e) {
		
		// For type 2 events with nothing pressed, hit-testing runs first so mouseHover is current
		// for the checks below.
		if(e.eventType == 2 && pressed == null) {
			mouseMove(IOH.mouseX(), IOH.mouseY());
		}
		
		boolean mouse = (e.eventType == 2 || e.eventType == 3);
		
		// Controller buttons bound to pause, map or documents are excluded here so that isEscape
		// handles them instead.
		if((e.eventType == 2 && e.code == 1 && mouseHover) ||
				(e.eventType == 0 && (e.code == KeyEvent.VK_ENTER || e.code == KeyEvent.VK_SPACE)) ||
				(e.eventType == 4 && isPrimaryButton(e.code) && !IOH.controls.pause.matches(e) &&
				!IOH.controls.map.matches(e) && !IOH.controls.documents.matches(e))) {
			// Only one press is tracked at a time; further presses are ignored until it is
			// released.
			if(highlight != null && pressed == null) {
				actionIsMouse = mouse;
				actionIsPrimary = true;
				highlight.primaryPress(mouse);
				// A primary press from the mouse starts a drag at once.
				if(mouse) highlight.primaryDrag();
				lastPressedEvent = e;
				pressed = highlight;
				Audio.play("m_no", null, 0.75, null, 2);
			}
		} else if((e.eventType == 2 && e.code == 3 && mouseHover) ||
				(e.eventType == 0 && e.code == KeyEvent.VK_DELETE) ||
				(e.eventType == 4 && isSecondaryButton(e.code) && !useSecondaryControllerButtonsAsEscape && !IOH.controls.pause.matches(e) &&
				!IOH.controls.map.matches(e) && !IOH.controls.documents.matches(e))) {
			// The secondary press works like the primary one but never starts a drag. Controller
			// buttons reach it only when they are not used as escape.
			if(highlight != null && pressed == null) {
				actionIsMouse = mouse;
				actionIsPrimary = false;
				highlight.secondaryPress(mouse);
				lastPressedEvent = e;
				pressed = highlight;
				Audio.play("m_no", null, 0.75, null, 2);
			}
		} else if(pressed != null && e.isInverse(lastPressedEvent)) {
			// The release completes (true) only if the pressed item is still highlighted and, for
			// type 3 events, the pointer still hovers; otherwise it is cancelled (false). A false
			// return plays the invalid sound.
			boolean fail;
			if((e.eventType == 3 && !mouseHover) || pressed != highlight) {
				if(actionIsPrimary) {
					fail = !pressed.primaryRelease(mouse, false);
				} else {
					fail = !pressed.secondaryRelease(mouse, false);
				}
			} else {
				if(actionIsPrimary) {
					fail = !pressed.primaryRelease(mouse, true);
				} else {
					fail = !pressed.secondaryRelease(mouse, true);
				}
			}
			pressed = null;
			if(fail) MenuMan.playInvalid();
		} else if(pressed == null) {
			// Escape is checked even with no highlight, but directional input is ignored then.
			// Event types 9, 11, 8 and 10 count as up, down, right and left.
			boolean k = e.eventType == 0;
			if(isEscape(e)) {
				escape(false);
			} else if(highlight == null)  {
				//nothing
			} else if((k && e.code == KeyEvent.VK_UP) || e.eventType == 9 || (e.eventType == 4 && IOH.controls.moveUp.matches(e))) {
				traverseTo(highlight.up());
			} else if((k && e.code == KeyEvent.VK_DOWN) || e.eventType == 11 || (e.eventType == 4 && IOH.controls.moveDown.matches(e))) {
				traverseTo(highlight.down());
			} else if((k && e.code == KeyEvent.VK_RIGHT) || e.eventType == 8 || (e.eventType == 4 && IOH.controls.moveRight.matches(e))) {
				traverseTo(highlight.right());
			} else if((k && e.code == KeyEvent.VK_LEFT) || e.eventType == 10 || (e.eventType == 4 && IOH.controls.moveLeft.matches(e))) {
				traverseTo(highlight.left());
			}
		}
		
	}
	
	/**
	 * A null neighbour means an edge, which plays the invalid sound. Moving clears mouseHover, so
	 * clicks are ignored until the mouse hit-tests again.
	 */
	private void traverseTo(Selectable<?> next) {
		if(next != null) {
			MenuMan.playTraverse();
			mouseHover = false;
			next.highlight();
		} else {
			MenuMan.playInvalid();
		}
	}
	
	public static boolean isEnter(IOHEvent e, boolean press) {
		// press = true matches event types 0 and 4, press = false matches 1 and 5. The controller
		// part applies only while the current controller is a game controller.
		if((e.eventType == (press ? 0 : 1) && (e.code == KeyEvent.VK_ENTER || e.code == KeyEvent.VK_SPACE)) ||
				((IOH.controls.currentControllerID.isGameController && e.eventType == (press ? 4 : 5) && isPrimaryButton(e.code)))) {
			return true;
		} else {
			return false;
		}
	}
	
	protected static boolean isMovementButton(int code) {
		if(IOH.controls.moveLeft.componentIndex == code || IOH.controls.moveRight.componentIndex == code || IOH.controls.moveUp.componentIndex == code || IOH.controls.moveDown.componentIndex == code) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * In DEFAULT mode any non-movement button qualifies by parity: with swap false odd codes
	 * match, with swap true even codes match. Other modes match one bound control, and an unknown
	 * mode throws.
	 */
	protected static boolean isMenuButton(int code, boolean swap) {
		switch(IOH.controls.menuButtonMode.value) {
		case DEFAULT:
			if(!isMovementButton(code) && (code % 2) == (swap ? 0 : 1)) {
				return true;
			} else {
				return false;
			}
		case JUMP_ATTACK:
			if(code == (swap ? IOH.controls.attack : IOH.controls.jump).componentIndex) {
				return true;
			} else {
				return false;
			}
		case FLAP_DODGE:
			if(code == (swap ? IOH.controls.dodge : IOH.controls.flap).componentIndex) {
				return true;
			} else {
				return false;
			}
		case ATTACK_DODGE:
			if(code == (swap ? IOH.controls.dodge : IOH.controls.attack).componentIndex) {
				return true;
			} else {
				return false;
			}
		case JUMP_DODGE:
			if(code == (swap ? IOH.controls.dodge : IOH.controls.jump).componentIndex) {
				return true;
			} else {
				return false;
			}
		default:
			throw new IllegalStateException();
		}
	}
	
	public static boolean isSecondaryButton(int code) {
		// Passing the opposite swap flag to the one isPrimaryButton uses means a button is never
		// both primary and secondary.
		return isMenuButton(code, !IOH.controls.swapMenuButtons.value);
	}
	
	public static boolean isPrimaryButton(int code) {
		return isMenuButton(code, IOH.controls.swapMenuButtons.value);
	}
	
	protected boolean isEscape(IOHEvent e) {
		return isEscape(e, useSecondaryControllerButtonsAsEscape);
	}
	
	/**
	 * Event types are not checked for pause, map and documents: any event matching those controls
	 * counts as escape.
	 */
	public static boolean isEscape(IOHEvent e, boolean useSecondaryControllerButtonsAsEscape) {
		if((e.eventType == 0 && e.code == KeyEvent.VK_ESCAPE) ||
				(IOH.controls.currentControllerID.isGameController && useSecondaryControllerButtonsAsEscape && e.eventType == 4 && isSecondaryButton(e.code) &&
						!IOH.controls.moveLeft.matches(e) && !IOH.controls.moveRight.matches(e) && !IOH.controls.moveUp.matches(e) && !IOH.controls.moveDown.matches(e)) ||
				IOH.controls.pause.matches(e) || IOH.controls.map.matches(e) || IOH.controls.documents.matches(e)) {
			return true;
		} else {
			return false;
		}
	}
	
	protected abstract void escape(boolean mouse);
	
	/**
	 * Signed count of consecutive steps the stick has been held past the threshold, used for
	 * auto-repeat.
	 */
	private long xAxisState = 0;
	private long yAxisState = 0;
	
	protected boolean forceHighlightUpdate = false;
	
	public final synchronized void step() {
		
		float x;
		float y;
		
		if(IOH.controls.axisMenuMovement.value) {
			x = IOH.getAxisValue(IOH.getXAxisIndex(), true);
			y = IOH.getAxisValue(IOH.getYAxisIndex(), true);
		} else {
			x = 0;
			y = 0;
		}
		
		byte dx = 0;
		byte dy = 0;
		
		// First push: the state is 0, so one move fires. The next 15 steps (state 1 to 15) are
		// silent, then every step moves. Between 0.33 and 0.67 the count is kept; below 0.33 it
		// resets; reversing direction restarts the count and moves at once.
		if(x > 0.67F) {
			if(xAxisState < 1 || xAxisState > 15) {
				dx++;
			}
			xAxisState = Math.max(xAxisState, 0) + 1;
		} else if(x < -0.67F) {
			if(xAxisState > -1 || xAxisState < -15) {
				dx--;
			}
			xAxisState = Math.min(xAxisState, 0) - 1;
		} else if(Math.abs(x) < 0.33F) {
			xAxisState = 0;
		}
		if(y > 0.67F) {
			if(yAxisState < 1 || yAxisState > 15) {
				dy++;
			}
			yAxisState = Math.max(yAxisState, 0) + 1;
		} else if(y < -0.67F) {
			if(yAxisState > -1 || yAxisState < -15) {
				dy--;
			}
			yAxisState = Math.min(yAxisState, 0) - 1;
		} else if(Math.abs(y) < 0.33F) {
			yAxisState = 0;
		}
		
		// Stick moves are reported to MouseFading as well.
		if(dx != 0 || dy != 0) {
			handleAxisTraversal(dx, dy);
			MouseFading.otherEvent();
		}
		
		if(configuring != null) {
			stepConfiguration(configuring);
		} else
			stepWithoutConfiguration();
		
	}
	
	protected void stepWithoutConfiguration() {
		// The highlight is recomputed when the mouse moves or when a subclass sets
		// forceHighlightUpdate, and an active primary drag is updated first.
		if(IOH.mouseMoved() || forceHighlightUpdate) {
			if(pressed != null && actionIsPrimary)
				pressed.primaryDrag();
			mouseMove(IOH.mouseX(), IOH.mouseY());
			forceHighlightUpdate = false;
		}
	}
	
	protected void handleAxisTraversal(byte dx, byte dy) {
		// Both axes may fire in one step: horizontal first, then vertical from whatever highlight
		// is current.
		if(pressed == null && highlight != null) {
			if(dx < 0) {
				traverseTo(highlight.left());
			} else if (dx > 0) {
				traverseTo(highlight.right());
			}
			if(dy < 0) {
				traverseTo(highlight.up());
			} else if (dy > 0) {
				traverseTo(highlight.down());
			}
		}
	}
	
	public void configure(C f) {
		configuring = f;
	}
	
	public boolean isConfiguring(C f) {
		if(configuring == f) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Scratch list reused across calls; it is cleared after each hit-test so no Selectable stays
	 * referenced.
	 */
	private ArrayList<Selectable<? extends Object>> sBuffer = new ArrayList<Selectable<? extends Object>>();
	
	private void mouseMove(int x, int y) {
		if(canUpdateHighlight()) {
			putSelectables((ArrayList) sBuffer);
			boolean h = menuMan.mouseHighlight(x, y, sBuffer);
			sBuffer.clear();
			mouseHover = h;
		}
	}
	
	/**
	 * While a mouse primary press on a draggable item is active, the highlight is frozen on it.
	 */
	protected boolean canUpdateHighlight() {
		if(pressed != null && actionIsPrimary && actionIsMouse && pressed.isPrimaryDraggable()) return false;
		return true;
	}
	
	public abstract void putSelectables(ArrayList<Selectable<?>> buffer);

	public void handleConfiguration(IOHEvent e, C configuring) {}

	public void stepConfiguration(C configuring) {}
	
	@Override
	public GameState getAffiliation() {
		return menuMan;
	}

	public abstract void destroy();
	
	public boolean mouseHover() {
		return mouseHover;
	}
	
	public boolean actionIsPrimary() {
		return actionIsPrimary;
	}
	
	/**
	 * Only a press begun with the mouse counts as dragging.
	 */
	public boolean isDragging(Selectable<?> s) {
		if(pressed == s	&& actionIsMouse) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isPressing(Selectable<?> s) {
		if(pressed == s) {
			return true;
		} else {
			return false;
		}
	}
	
	public static void setPreferredY(Class<?> menuKey, int value) {
		preferredY.put(menuKey, value);
	}

	public void setPreferredY(int value) {
		setPreferredY(menuKey(), value);
	}
	
	/**
	 * Returns defaultValue when nothing was stored for the key.
	 */
	public static int getPreferredY(Class<?> menuKey, int defaultValue) {
		Integer y = preferredY.get(menuKey);
		if(y == null) {
			return defaultValue;
		} else {
			return y.intValue();
		}
	}
	
	public int getPreferredY() {
		return getPreferredY(menuKey(), 0);
	}
	
	/**
	 * By default each concrete class keeps its own preferred Y.
	 */
	protected Class<?> menuKey() {
		return getClass();
	}
	
	public static void drawBlobCount(GL2 gl, MenuMan menuMan, int xBorder) {
		// Anchored at x = 640 - xBorder, y = 360.
		drawBlobCount(gl, Compass.SOUTHEAST, 640-xBorder, 360, menuMan.getCurrentStep(), Blob.getBlobCount());
	}
	
	public static void drawBlobCount(GL2 gl, Compass orientation, int x, int y, long time, int blobCount) {
		float s = 0.5F;
		float[] c = new float[] {1, 1, 0.5F, 1};;
		String str = text(MenuScreen.class, "BlobCount", "x[_1]", String.valueOf(blobCount));
		GLTextRenderer font = GFX.gfx.polyglott32;
		float strW = font.getStringWidth(str) * s;
		float totalW = strW + 32;
		float totalH = 32;
		BlendMode.MIN_RGB.set();
		gl.glColor4f(0.64F, 0.64F, 0.64F, 0.0F);
		// The orientation's dx and dy choose where the box sits around x, y: a value of 0 extends
		// the box right or down, a value of 1 extends it left or up. MIN_RGB darkens what is
		// behind the box before the icon and text are drawn premultiplied.
		GFX.drawRectangle(x - totalW*orientation.dx, y - totalH*orientation.dy, x + (1-orientation.dx)*totalW, y + (1-orientation.dy)*totalH);
		BlendMode.PREMULTIPLIED.set();
		gl.glColor4fv(c, 0);
		Tex spr = GFX.spr("radiant");
		// The icon frame advances once every two time units and wraps at the sprite length.
		GFX.drawTexture(spr, (int) (time/2) % spr.length, x - totalW*orientation.dx + 32, y + totalH*(1-orientation.dy), 0, 7, 0.55F, 0.55F, 0);
		font.setColor(c);
		font.begin();
		font.draw(str, x - totalW*orientation.dx + 32, y - totalH*orientation.dy + 16, Compass.WEST, s);
		font.end();
		BlendMode.NORMAL.set();
	}
	
	protected void drawStarStickerCount(GL2 gl, int xBorder) {
		float s = 0.5F;
		String str = text(MenuScreen.class, "StarStickerCount", "x[_1]", String.valueOf(GlobalKeys.getKeySetSize("StarStickers")));
		GLTextRenderer font = GFX.gfx.polyglott32;
		float strW = font.getStringWidth(str) * s;
		BlendMode.MIN_RGB.set();
		gl.glColor4f(0.64F, 0.64F, 0.64F, 0.0F);
		// Unlike the blob count, this box is always the fixed band 328 to 360 starting at xBorder.
		GFX.drawRectangle(xBorder, 328, xBorder + 32 + strW, 360);
		BlendMode.NORMAL.set();
		gl.glColor3f(1, 1, 1);
		Tex tex = GFX.tex("starSticker");
		GFX.drawTexture(tex, 0, xBorder, 360, 0.0F, 5, 0.5F, 0.5F, 0.0F);
		font.setColor(1, 0.875F, 0.55F, 1);
		font.begin();
		font.draw(str, xBorder + 31, 344, Compass.WEST, s);
		font.end();
	}
	
	public static String text(Class<? extends MenuScreen> menuClass, String key, String text, Object...args) {
		// A null text looks up the bare key; otherwise the key is qualified with the class name.
		// The lookup uses the first language and the first source language.
		return Main.langs[0].text(Main.sourceLangs[0], (text == null ? key : (menuClass.getName() + "." + key)), text, args);
	}
	
	public String text(String key, String text, Object...args) {
		return text(this.getClass(), key, text, args);
	}
	
	public static interface MenuAction {
		
		public abstract void run(boolean mouse);
		
	}

	/**
	 * Entity callbacks throw unless a subclass overrides them.
	 */
	protected void instanceCreated(Entity entity) {
		throw new UnsupportedOperationException();
	}

	protected void instanceDestroyed(Entity entity) {
		throw new UnsupportedOperationException();
	}

	protected void preDepthChange(Entity entity) {
		throw new UnsupportedOperationException();
	}
	
	protected void postDepthChange(Entity entity) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Default camera values for a flat menu: no world, camera position or matrices, depth from -1
	 * to 1 and an angle tangent of 0.
	 */
	protected AbstractWorld getWorld() {
		return null;
	}
	
	public V3D getCameraPos() {
		return null;
	}
	
	public float[] getCameraMatrix() {
		return null;
	}
	
	public float[] getProjectionMatrix() {
		return null;
	}
	
	public int[] getViewportMatrix() {
		Rectangle vp = menuMan.getViewport();
		return new int[] {vp.x, vp.y, vp.width, vp.height};
	}
	
	public float getCameraZNear() {
		return -1.0F;
	}
	
	public float getCameraZFar() {
		return 1.0F;
	}
	
	public float getCameraAngleTangent() {
		return 0;
	}
	
	public void warpPointerToHighlight() {
		if(highlight != null) {
			// Targets a point 80% across and down the highlighted item, converted from menu to
			// window space.
			Point pt = menuMan.menuToWindowSpace((int) (highlight.x() + highlight.width()*0.8), (int) (highlight.y() + highlight.height()*0.8));
			IOH.warpPointer(pt.x, pt.y);
		}
	}

}
