/*
 * Difficulty toggle page: each execute advances a global counter stored under HARD_MODE_STATE and
 * plays the confirm sound. Drawing reads the same counter to tint the page image gray or red and
 * to pick the state name and description, so the counter value doubles as an index into
 * STATE_NAMES.
 */
package mechanics.books;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.Tex;

import java.util.ArrayList;

import mechanics.GlobalKeys;

import menu.BooksScreen;
import menu.DecoratedBook;
import menu.MenuMan;

import util.Compass;

/**
 * Difficulty configuration options.
 */
public class HardModePageRenderer extends MagicPageRenderer {

	public static final String HARD_MODE_STATE = "hardModeState";
	
	public static final int STATE_NORMAL = 0;
	public static final int STATE_HARD = 1;
	
	public static final String[] STATE_NAMES = {text(HardModePageRenderer.class, "NORMAL DIFFICULTY", null), text(HardModePageRenderer.class, "HARD DIFFICULTY", null)};
	
	@Override
	public boolean canExecute(Book book, Page page) {
		return true;
	}

	@Override
	public void execute(BooksScreen screen, DecoratedBook decoratedBook, Book book, Page page, boolean mouse) {
		// Wraps modulo the number of state names, so with two names 0 becomes 1 and 1 becomes 0; a
		// third name would add a third step to the cycle.
		int val = (GlobalKeys.getCounterValue(HARD_MODE_STATE) + 1) % STATE_NAMES.length;
		GlobalKeys.setCounterValue(HARD_MODE_STATE, val);
		MenuMan.playConfirm();
	}

	@Override
	protected void applyPageImageColor(GL2 gl, Page.Type type, boolean highlighted, long time, float interp) {
		// Only STATE_NORMAL gets gray; any other value is tinted red.
		if (GlobalKeys.getCounterValue(HARD_MODE_STATE) == STATE_NORMAL)
			gl.glColor4fv(GFX.GRAY, 0);
		else
			gl.glColor4fv(GFX.RED, 0);
	}

	@Override
	protected void drawPageImage(GL2 gl, Page.Type type, Tex pageImage, Compass imageAlignment, float primaryScale, float secondaryScale, boolean highlighted, int w, int h, long time, float interp) {
		super.drawPageImage(gl, type, pageImage, imageAlignment, primaryScale, secondaryScale, highlighted, w, h, time, interp);
	}

	/**
	 * Replaces the inherited two lines with four: state name, a shared description line, a
	 * state-specific second line and the toggle hint.
	 */
	@Override
	protected String[] getPageText() {
		ArrayList<String> text = new ArrayList<String>();
		text.add(getCurrentStateName());
		text.add(text("DifficultyMode1", "Enemies and environment"));
		if (GlobalKeys.getCounterValue(HARD_MODE_STATE) == STATE_NORMAL)
			text.add(text("DifficultyMode2Normal", "are moderately deadly"));
		else
			text.add(text("DifficultyMode2Hard", "are deadlier than usual"));
		text.add(text("(Press to toggle)", null));
		return text.toArray(new String[text.size()]);
	}

	@Override
	protected String getCurrentStateName() {
		// The counter must lie in 0..STATE_NAMES.length-1; execute keeps it there by wrapping.
		return STATE_NAMES[GlobalKeys.getCounterValue(HARD_MODE_STATE)];
	}
}
