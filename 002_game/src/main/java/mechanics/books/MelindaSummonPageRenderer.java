/*
 * Summon toggle page: execute flips a global counter between off and on with an erase or confirm
 * sound. While the counter is on, the page image gets a pulsing horn sprite on top, and the bottom
 * text shows the matching state name.
 */
package mechanics.books;

import com.jogamp.opengl.GL2;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import mechanics.GlobalKeys;

import menu.BooksScreen;
import menu.DecoratedBook;
import menu.MenuMan;

import util.Compass;

/**
 * Toggle page for the Melinda summon.
 */
public class MelindaSummonPageRenderer extends MagicPageRenderer {

	public static final String MELINDA_SUMMON_STATE = "melindaSummonState";
	
	public static final int STATE_OFF = 0;
	public static final int STATE_ON = 1;
	
	public static final String[] STATE_NAMES = {text(MelindaSummonPageRenderer.class, "DISABLED", null), text(MelindaSummonPageRenderer.class, "ENABLED", null)};
	
	@Override
	public boolean canExecute(Book book, Page page) {
		return true;
	}

	@Override
	public void execute(BooksScreen screen, DecoratedBook decoratedBook, Book book, Page page, boolean mouse) {
		// Subtracting from 1 maps 0 to 1 and 1 to 0, keeping the value a valid index into
		// STATE_NAMES.
		int val = 1 - GlobalKeys.getCounterValue(MELINDA_SUMMON_STATE);
		GlobalKeys.setCounterValue(MELINDA_SUMMON_STATE, val);
		if (val == STATE_OFF)
			MenuMan.playErase();
		else
			MenuMan.playConfirm();
	}

	@Override
	protected void drawPageImage(GL2 gl, Page.Type type, Tex pageImage, Compass imageAlignment, float primaryScale, float secondaryScale, boolean highlighted, int w, int h, long time, float interp) {
		super.drawPageImage(gl, type, pageImage, imageAlignment, primaryScale, secondaryScale, highlighted, w, h, time, interp);
		if (GlobalKeys.getCounterValue(MELINDA_SUMMON_STATE) == STATE_ON) {
			BlendMode.PREMULTIPLIED.set();
			// Alpha swings between 0.5 and 0.9 with a 70-tick period: at time%70 = 0 and interp 0
			// it is 0.7, at 17.5 ticks it peaks at 0.9.
			float a = 0.7f + 0.2f * (float) Math.sin(Math.PI * ((time % 70) + interp) / 35);
			// Premultiplied blending, so color and alpha all carry the same factor.
			gl.glColor4f(a, a, a, a);
			// Position and scale are given in 512-unit page space and scaled to the target, e.g. w
			// = 1024 puts the horn at x = 516.
			GFX.drawTexture(GFX.spr("melindaSummonHorn"), 0, w * 258f / 512, h * 117f / 512, 0f, 3, w * 2f / 512, h * 2f / 512, 0f);
			BlendMode.NORMAL.set();
		}
	}

	@Override
	protected String getCurrentStateName() {
		return STATE_NAMES[GlobalKeys.getCounterValue(MELINDA_SUMMON_STATE)];
	}


}
