/*
 * A row that cycles through a fixed array of choices. Each highlighted, enabled release advances
 * the index stored by the subclass and wraps to zero after the last choice. It then plays the
 * confirm sound and notifies the screen. The value text is String.valueOf of the current element,
 * and knobs show its position.
 */
package menu.customConfig;

import com.jogamp.opengl.GL2;

import menu.MenuMan;

public abstract class CCEnumerable<T> extends CCItem {
	public String title;
	public final T[] enumerables;
	
	public CCEnumerable(CustomConfigScreen screen, int idx, String title, T[] enumerables) {
		super(screen, idx);
		this.title = title;
		this.enumerables = enumerables;
	}
	
	@Override
	public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
		if(isStillHighlighted && isEnabled()) {
			// With 3 choices, index 2 becomes (2+1)%3 = 0.
			setValueIndex((getValueIndex()+1)%enumerables.length);
			MenuMan.playConfirm();
			screen.propertyChanged(this);
			return true;
		}else {
			return false;
		}
	}
	
	public abstract int getValueIndex();
	public abstract void setValueIndex(int idx);
	
	@Override
	public String getTitleText() {
		return title;
	}
	
	@Override
	public String getValueText() {
		return String.valueOf(enumerables[getValueIndex()]);
	}
	
	@Override
	public void renderButton(GL2 gl) {
		super.renderButton(gl);
		
		MenuMan.drawEnumKnobs(gl, x()+width()-24, y()+height()/2, enumerables.length, getValueIndex());
	}
}
