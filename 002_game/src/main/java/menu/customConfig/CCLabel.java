/*
 * A non-interactive row that shows only text. Primary release never acts, and the value text is
 * null, so no value is drawn. The text starts 8 px from the left, not 32 as in the base row.
 */
package menu.customConfig;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import menu.MenuMan;

public class CCLabel extends CCItem {
	protected String text;
	
	public CCLabel(CustomConfigScreen screen, int idx, String text) {
		super(screen, idx);
		this.text = text;
	}
	
	@Override
	public String getTitleText() {
		return text;
	}
	
	@Override
	public String getValueText() {
		return null;
	}
	
	@Override
	public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
		return false;
	}
	
	@Override
	public void renderButton(GL2 gl) {
		// Uses the drawButton overload that takes explicit geometry and passes whether this row is
		// the current highlight as a flag.
		MenuMan.drawButton(gl, false, screen.mouseHover(), screen.highlight == this, x(), y(), width(), height());
	}
	
	@Override
	public void renderText(GL2 gl, TextRenderer kirsty) {
		if(isEnabled()) {
			kirsty.setColor(1, 1, 1, 1f);
		}else {
			kirsty.setColor(0.5f, 0.5f, 0.5f, 1f);
		}
		kirsty.draw3D(getTitleText(), x()+8, -y(), 0, 0.5f);
	}
}
