/*
 * Shows the mod-supplied entries that are available in one menu context as a scrolling column of
 * buttons, with a tall vertical back button at the right. Entries sit in the static modButtonInfos
 * list, shared by every instance; the constructor keeps only those whose accessibleFrom holds this
 * screen's context and numbers them by their position in that filtered list. Each row moves up and
 * down through element, goes right to the back button, and records its row so the back button's
 * left move can return to it. Render draws the title, the back button, every visible row's button,
 * and then all row labels in one text batch.
 */
package menu;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import graphics.GFX;

import java.util.ArrayList;
import java.util.EnumSet;

public class ModsScreen extends ScrollingMenuScreen<ModsScreen.ModButtonInfo, Configurable> {

	public static enum MenuContext {
		PAUSE_MENU, MAIN_MENU
	}

	public static abstract class ModButtonInfo {
		public String text;
		/**
		 * Always holds at least the first context passed to the constructor, and repeated contexts
		 * collapse into one.
		 */
		public final EnumSet<MenuContext> accessibleFrom;
		public ModButtonInfo(String text, MenuContext accessibleFrom, MenuContext... additionalAccessibleFrom){
			this.text = text;
			this.accessibleFrom = EnumSet.of(accessibleFrom, additionalAccessibleFrom);
		}
		/**
		 * Returns whether the action happened; only then does the row play the confirm sound.
		 */
		protected abstract boolean activate(MenuMan menuMan, boolean mouse, MenuContext context);
		public void drawText(GL2 gl, TextRenderer kirsty48, int xOffset, int yOffset, int buttonWidth, int buttonHeight, int insetLeft, int insetRight, boolean highlighted, boolean mouseHover){
			// The y value is negated because render flips the y axis before calling this, and the
			// text gets the button width minus both insets.
			kirsty48.draw3D(MenuMan.fitWidth(kirsty48, text, buttonWidth - insetLeft - insetRight, 0.5), xOffset, -yOffset, 0, 0.5f);
		}
		public void drawButton(GL2 gl, int xOffset, int yOffset, int buttonWidth, int buttonHeight, boolean highlighted, boolean mouseHover){
			MenuMan.drawButton(gl, highlighted, mouseHover, false, xOffset, yOffset, buttonWidth, buttonHeight);
		}
	}

	/**
	 * A shared registry read by isEmpty and by each constructor, so entries must be added before a
	 * screen for their context is built.
	 */
	public static final ArrayList<ModButtonInfo> modButtonInfos = new ArrayList<>();

	public final MenuContext menuContext;
	public final Selectable<Object> backButton;
	
	/**
	 * Lets callers such as PauseScreen leave out a Mods button when no entry would show in that
	 * context.
	 */
	public static boolean isEmpty(MenuContext menuContext) {
		for (ModButtonInfo inf : modButtonInfos) {
			if (inf.accessibleFrom.contains(menuContext)) {
				return false;
			}
		}
		return true;
	}

	public ModsScreen(MenuMan menuMan, MenuContext menuContext) {
		super(menuMan, 64, 80, 496, 48);
		this.menuContext = menuContext;
		backButton = new Selectable<Object>(null, 576, yOffset, 32, buttonHeight*maxButtonsV) {
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted) {
					return false;
				}
				ModsScreen.this.escape(mouse);
				return true;
			}
			@Override
			public void highlight() {
				ModsScreen.this.highlight = this;
			}
			@Override
			public Selectable<?> left() {
				// Returns to the row last recorded by setPreferredY, clamped to the last row when
				// the list is shorter.
				return scrollingList.get(Math.min(getPreferredY(), scrollingList.size() - 1));
			}
		};
		// j counts only the kept entries, so a row's index matches its position in scrollingList
		// rather than in modButtonInfos.
		int j = 0;
		for (int i = 0; i < modButtonInfos.size(); i ++) {
			ModButtonInfo inf = modButtonInfos.get(i);
			if (inf.accessibleFrom.contains(menuContext)) {
				scrollingList.add(modButton(j, inf));
				j ++;
			}
		}
		// Needs at least one entry for this context, because get(0) on an empty list throws;
		// isEmpty can check this beforehand.
		highlight = scrollingList.get(0);
	}

	private Selectable<ModButtonInfo> modButton(int index, ModButtonInfo inf) {
		return new Selectable<ModButtonInfo>(inf, xOffset, -1, buttonWidth, buttonHeight) {
			@Override
			public Selectable<ModButtonInfo> up() {
				return element(index - 1);
			}
			@Override
			public Selectable<ModButtonInfo> down() {
				return element(index + 1);
			}
			@Override
			public Selectable<?> right() {
				return backButton;
			}
			@Override
			public int y() {
				// The row position follows the scroll, so with index 5 and scroll 3 the row sits
				// at yOffset plus 2 button heights.
				return ModsScreen.this.yOffset + ModsScreen.this.buttonHeight*(index - ModsScreen.this.scroll);
			}
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				// A release after the pointer has left the button does nothing.
				if (!isStillHighlighted) {
					return false;
				}
				if (thing.activate(menuMan, mouse, menuContext)) {
					MenuMan.playConfirm();
					return true;
				} else {
					return false;
				}
			}
			@Override
			public void highlight() {
				// Records the row for the back button's left move and scrolls so the row stays
				// visible.
				setPreferredY(index);
				ModsScreen.this.highlight = this;
				scrollTo(index);
			}
		};
	}

	@Override
	protected void escape(boolean mouse) {
		// Always returns to the root menu, whichever context opened this screen.
		menuMan.showMenu(menuMan.createRootMenu(), mouse);
		MenuMan.playBack();
	}

	@Override
	public void render(GL2 gl, float interp) {
		super.render(gl, interp);

		String name = text("Mods", null);

		int txOffset = xOffset + 4;
		int tyOffset = buttonHeight/2 + (int)(dueDate96.getFont().getSize()*0.44f);
		gl.glPushMatrix();
		gl.glTranslatef(txOffset, tyOffset, 0);
		gl.glScalef(1, -1, 0);
		dueDate96.begin3DRendering();
		// Four copies in the inverted skin colour, offset by 3 pixels around (3, 0), form an
		// outline; the final copy in the skin colour goes on top.
		dueDate96.setColor(1 - menuMan.skin[0]/2, 1 - menuMan.skin[1]/2, 1 - menuMan.skin[2]/2, 1);
		dueDate96.draw3D(name, 3, -3, 0, 0.5f);
		dueDate96.draw3D(name, 3, 3, 0, 0.5f);
		dueDate96.draw3D(name, 0, 0, 0, 0.5f);
		dueDate96.draw3D(name, 6, 0, 0, 0.5f);
		dueDate96.setColor(menuMan.skin[0], menuMan.skin[1], menuMan.skin[2], 1);
		dueDate96.draw3D(name, 3, 0, 0, 0.5f);
		dueDate96.end3DRendering();
		gl.glPopMatrix();

		MenuMan.drawButton(gl, backButton, highlight, mouseHover, false);
		gl.glColor3f(1, 1, 1);
		gl.glPushMatrix();
		// The icon is drawn in a frame rotated by 90 degrees, so the button's y position is passed
		// as the icon's x argument.
		gl.glTranslated(backButton.x() + (backButton.width() - 24)/2 + 24, 0, 0);
		gl.glRotated(90, 0, 0, 1);
		MenuMan.drawIcon(gl, backButton.y() + backButton.height() - 28, 0, 24, 24, GFX.tex("m_goback").tex[0]);
		gl.glPopMatrix();
		// Draws at most maxButtonsV rows, starting at the first scrolled-in row.
		for (int i = scroll, y = 0; i < scrollingList.size() && y < maxButtonsV; i ++, y ++) {
			Selectable<ModButtonInfo> cs = scrollingList.get(i);
			cs.thing.drawButton(gl, xOffset, yOffset + y*buttonHeight, buttonWidth, buttonHeight, cs == highlight, mouseHover);
		}

		txOffset = 16;
		tyOffset = buttonHeight/2 + kirsty48.getFont().getSize()/5;
		int txBorder = 16;
		gl.glPushMatrix();
		gl.glTranslatef(txOffset, tyOffset, 0);
		gl.glScalef(1, -1, 0);
		kirsty48.setColor(1, 1, 1, 1);
		kirsty48.begin3DRendering();
		for (int i = scroll, y = 0; i < scrollingList.size() && y < maxButtonsV; i ++, y ++) {
			Selectable<ModButtonInfo> cs = scrollingList.get(i);
			cs.thing.drawText(gl, kirsty48, xOffset, yOffset + buttonHeight*y, buttonWidth, buttonHeight, txOffset, txBorder, cs == highlight, mouseHover);
		}
		kirsty48.end3DRendering();
		gl.glPopMatrix();
		tyOffset = kirsty48.getFont().getSize()/5;
		gl.glPushMatrix();
		gl.glTranslated(backButton.x(), backButton.y(), 0);
		// The Go Back label is rotated 90 degrees so it runs along the tall back button.
		gl.glTranslatef(tyOffset, 9, 0);
		gl.glRotated(90, 0, 0, 1);
		gl.glScalef(1, -1, 0);
		kirsty48.setColor(1, 1, 1, 1);
		kirsty48.begin3DRendering();
		kirsty48.draw3D(text("Go Back", null), 0, 0, 0, 0.5f);
		kirsty48.end3DRendering();
		gl.glPopMatrix();
	}

	@Override
	public void putSelectables(ArrayList<Selectable<?>> buf) {
		super.putSelectables(buf);
		// The back button is added after the rows that super supplies.
		buf.add(backButton);
	}

	@Override
	public void destroy() {}
}
