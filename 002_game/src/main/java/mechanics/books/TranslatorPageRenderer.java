/*
 * A magic page that switches a global translator counter between off (0) and on (1) each time it
 * is executed, playing an erase or confirm sound. The page image is tinted a faint black when the
 * counter is off and green when it is on, and the state name shown comes from STATE_NAMES indexed
 * by the counter.
 */
package mechanics.books;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import mechanics.GlobalKeys;

import menu.BooksScreen;
import menu.DecoratedBook;
import menu.MenuMan;

public class TranslatorPageRenderer extends MagicPageRenderer {
	
	public static final String
			TRANSLATOR_STATE="translatorState";
	public static final int
			STATE_OFF=0,STATE_ON=1;
	public static final String[] STATE_NAMES={
		text(TranslatorPageRenderer.class,"DISABLED",null),
		text(TranslatorPageRenderer.class,"ENABLED",null),
	};

	@Override
	public boolean canExecute(Book book,Page page) {
		return true;
	}

	@Override
	public void execute(BooksScreen screen,DecoratedBook decoratedBook,Book book,Page page,boolean mouse) {
		// Subtracting from 1 flips 0 and 1, so executing with the counter at 0 stores 1 and plays
		// the confirm sound.
		int val=1-GlobalKeys.getCounterValue(TRANSLATOR_STATE);
		GlobalKeys.setCounterValue(TRANSLATOR_STATE,val);
		if(val==0) {
			MenuMan.playErase();
		} else {
			MenuMan.playConfirm();
		}
	}

	@Override
	protected void applyPageImageColor(GL2 gl,Page.Type type,boolean highlighted,long time,float interp) {
		gl.glColor4fv(getColor(type,highlighted),0);
	}

	private float[] getColor(Page.Type type,boolean highlighted) {
		// With an intensity of 1 on a page that is not highlighted, ia is 0.5, so the green tint
		// gets an alpha factor of 0.3.
		float ia=type.intensity*(highlighted?1:0.5f);
		if(GlobalKeys.getCounterValue(TRANSLATOR_STATE)==STATE_OFF) {
			return GFX.alphaMult(GFX.BLACK,0.2f*ia);
		} else {
			return GFX.alphaMult(GFX.GREEN,0.6f*ia);
		}
	}

	@Override
	protected String getCurrentStateName() {
		// The counter is expected to hold 0 or 1, the only indexes in STATE_NAMES.
		return STATE_NAMES[GlobalKeys.getCounterValue(TRANSLATOR_STATE)];
	}

}
