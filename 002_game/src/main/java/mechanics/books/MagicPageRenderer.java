/*
 * Abstract base for toggle pages: after the normal wrapped page text it draws, with the same font,
 * scale and color, the lines from getPageText at the bottom of the text area. Subclasses supply
 * the state name or replace the whole line list.
 */
package mechanics.books;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.GLTextRenderer;

import util.Compass;

/**
 * Base page renderer for toggle pages that show their current state at the bottom of the page.
 */
public abstract class MagicPageRenderer extends PageRenderer {
	@Override
	protected void drawPageText(GL2 gl, Page.Type type, Compass textAlignment, String text) {
		super.drawPageText(gl, type, textAlignment, text);
		GLTextRenderer font = GFX.gfx.polyglott32;
		float fontScale = 0.6f;
		font.setColor(type.textColor);
		font.begin();
		String[] lines = getPageText();
		// Forces bottom placement whatever the page's own text alignment is; these lines are not
		// wrapped.
		textAlignment = Compass.SOUTH;
		font.draw(lines, type.txtXOffset + (512 - type.txtXOffset * 2) * textAlignment.dx, type.txtYOffset + (512 - type.txtYOffset * 2) * textAlignment.dy, textAlignment, fontScale);
		font.end();
	}

	protected String[] getPageText() {
		return new String[] {getCurrentStateName(), text("(Press to toggle)", null)};
	}

	protected abstract String getCurrentStateName();
}
