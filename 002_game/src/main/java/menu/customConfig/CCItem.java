/*
 * Base for one row of a CustomConfigScreen. Position comes from the screen's offsets and this
 * row's index, so y() follows scrolling. Up and down ask the screen for the neighbouring index,
 * while right always goes to the back button. Highlighting records the row as preferred, makes it
 * the screen's highlight and scrolls to it. Text is drawn grey when the row is disabled.
 */
package menu.customConfig;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import menu.MenuMan;
import menu.Selectable;

public abstract class CCItem extends Selectable<Object> {
	public final CustomConfigScreen screen;
	public final int index;
	
	public CCItem(CustomConfigScreen screen, int idx) {
		// The -1 y is a placeholder because y() is overridden to compute the position.
		super(null, screen.xOffset, -1, screen.getButtonWidth(), screen.getButtonHeight());
		this.screen = screen;
		this.index = idx;
	}
	
	@Override
	public Selectable<?> up() {
		return screen.element(index-1);
	}
	
	@Override
	public Selectable<?> down() {
		return screen.element(index+1);
	}
	
	@Override
	public Selectable<?> right() {
		return screen.backButton;
	}
	
	@Override
	public int y() {
		// E.g. yOffset 32, row height 48, index 5 and scroll 3 give 32+48*2 = 128.
		return screen.yOffset+screen.getButtonHeight()*(index-screen.getScroll());
	}
	
	@Override
	public void highlight() {
		screen.setPreferredY(index);
		screen.highlight = this;
		screen.scrollTo(index);
	}
	
	public void renderButton(GL2 gl) {
		MenuMan.drawButton(gl, this, screen.highlight, screen.mouseHover(), false);
	}
	
	public boolean isEnabled() {
		return true;
	}
	
	public abstract String getTitleText();
	public abstract String getValueText();
	
	public void renderText(GL2 gl, TextRenderer kirsty) {
		if(isEnabled()) {
			kirsty.setColor(1, 1, 1, 1f);
		}else {
			kirsty.setColor(0.5f, 0.5f, 0.5f, 1f);
		}
		kirsty.draw3D(getTitleText(), x()+32, -y(), 0, 0.5f);
		String val = getValueText();
		if(val != null) {
			// The value is placed near the right edge, and its measured width is halved to match
			// the 0.5 draw scale. When the value text is null, this draw is skipped.
			kirsty.draw3D(val, x()+width()-32-16-(int)kirsty.getBounds(val).getWidth()/2, -y(), 0, 0.5f);
		}
	}
}
