/*
 * A yes/no menu row. Releasing the primary action while the row is still highlighted and enabled
 * flips the value through the subclass's getValue/setValue, plays the confirm sound and reports
 * the change to the screen with propertyChanged. The value text reads Yes or No, and a 24-pixel
 * checkmark box is drawn at the right.
 */
package menu.customConfig;

import com.jogamp.opengl.GL2;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import menu.MenuMan;

public abstract class CCCheckbox extends CCItem {
	public static final DecimalFormat fmt = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(java.util.Locale.ENGLISH));
	
	public String title;
	
	public CCCheckbox(CustomConfigScreen screen, int idx, String title) {
		super(screen, idx);
		this.title = title;
	}
	
	@Override
	public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
		if(isStillHighlighted && isEnabled()) {
			setValue(!getValue());
			MenuMan.playConfirm();
			screen.propertyChanged(this);
			return true;
		}else {
			return false;
		}
	}
	
	public abstract boolean getValue();
	public abstract void setValue(boolean val);
	
	@Override
	public String getTitleText() {
		return title;
	}
	
	@Override
	public String getValueText() {
		return getValue() ? "Yes" : "No";
	}
	
	@Override
	public void renderButton(GL2 gl) {
		super.renderButton(gl);

		int S = 24;
		// The box sits 16 px inside the right edge and is centred vertically; e.g. x 64 and width
		// 496 give sX = 64+496-16-24 = 520.
		int sX = x()+width()-16-S;
		int sY = y()+(height()-S)/2;
	
		MenuMan.drawCheckmark(gl, sX, sY, S, getValue());
	}
}
