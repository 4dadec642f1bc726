/*
 * A numeric row limited to [min, max] that can be set in two ways. Mouse dragging maps the
 * pointer's x across the row width to a value and keeps it in dragTmp; releasing the drag commits
 * it with propertyChanged. A non-mouse release instead saves cancelValue and enters configuration
 * mode. In that mode, traverse steps by increment, confirm commits and leaves, and cancel restores
 * the saved value. renderButton draws the fill bar, the drag marker and the side arrows.
 */
package menu.customConfig;

import com.jogamp.opengl.GL2;

import io.IOH;

import java.awt.Point;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import menu.MenuMan;

import util.Calc;

public abstract class CCSlider extends CCItem implements CCConfigurable {
	public static final DecimalFormat fmt = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(java.util.Locale.ENGLISH));
	
	public String title;
	public final double min, max, increment;
	
	public CCSlider(CustomConfigScreen screen, int idx, String title, double min, double max, double increment) {
		super(screen, idx);
		this.title = title;
		this.min = min;
		this.max = max;
		this.increment = increment;
	}
	
	@Override
	public boolean isPrimaryDraggable() {
		return isEnabled();
	}
	
	/**
	 * Non-null only during a drag, which lets primaryRelease tell the end of a drag from a plain
	 * press.
	 */
	protected Double dragTmp = null;
	@Override
	public void primaryDrag() {
		if(!isEnabled())return;
		
		String oldStr = getValueText();
		
		java.awt.Point mCoord = screen.menuMan.windowToMenuSpace(IOH.mouseX(), IOH.mouseY());
		// E.g. min 0, max 2, width 496 and a pointer 124 px right of x() give 0+2*124/496 = 0.5.
		// Pointer positions outside the row pin to min or max.
		double newValue = Math.max(min, Math.min(max, min+(max-min)*(mCoord.x-x())/width()));
		
		dragTmp = newValue;
		setValue(newValue);
		
		String newStr = getValueText();
		// The sound plays only when the two-decimal text changes, so tiny pointer moves stay
		// silent.
		if(!oldStr.equals(newStr)) {
			MenuMan.playSlider((newValue-min)/(max-min));
		}
	}
	
	@Override
	public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
		if(dragTmp != null) {
			dragTmp = null;
			MenuMan.playConfirm();
			screen.propertyChanged(this);
			return true;
		}
		
		if(isStillHighlighted && isEnabled()) {
			if(!mouse) {
				// Saved before configuring starts so cancel can restore it.
				cancelValue = getValue();
				screen.configure(this);
				return true;
			}else {
				return false;
			}
		}else {
			return false;
		}
	}
	
	public abstract double getValue();
	public abstract void setValue(double val);
	
	@Override
	public String getTitleText() {
		return title;
	}
	
	@Override
	public String getValueText() {
		return fmt.format(getValue());
	}
	
	@Override
	public void traverse(byte dx, byte dy) {
		String oldStr = getValueText();
		
		// Only dx moves the value; dy is ignored. At a limit the text stays the same, so the
		// invalid sound plays instead.
		setValue(Calc.limit(getValue()+dx*increment, min, max));
		
		String newStr = getValueText();
		if(!oldStr.equals(newStr)) {
			MenuMan.playSlider((getValue()-min)/(max-min));
		}else {
			MenuMan.playInvalid();
		}
	}
	
	@Override
	public void confirm() {
		screen.configure(null);
		screen.propertyChanged(this);
	}
	
	protected double cancelValue;
	@Override
	public void cancel() {
		setValue(cancelValue);
		screen.configure(null);
	}
	
	@Override
	public void mouseMove() {}
	
	@Override
	public void mousePress() {
		// A mouse press while configuring commits, the same as confirm.
		confirm();
	}
	
	@Override
	public void renderButton(GL2 gl) {
		super.renderButton(gl);
		
		gl.glColor4f(0, 1, 1, 0.5f);
		
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
		gl.glVertex2f(x()+2, y()+1);
		gl.glVertex2f(x()+2, y()+height()-3);
		// While dragging, the bar shows dragTmp. E.g. 0.5 in the range 0..2 fills a quarter of
		// width-4.
		float fillWidth = (float)(width()-4)*(float)(((dragTmp == null ? getValue() : dragTmp)-min)/(max-min));
		gl.glVertex2f(x()+2+fillWidth, y()+1);
		gl.glVertex2f(x()+2+fillWidth, y()+height()-3);
		gl.glEnd();
		
		if(dragTmp != null) {
			gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			// A 2-pixel white marker at the position of getValue.
			fillWidth = (float)(width()-4)*(float)((getValue()-min)/(max-min));
			gl.glColor4f(1, 1, 1, 1);
			gl.glVertex2f(x()+2+fillWidth-1, y()+1);
			gl.glVertex2f(x()+2+fillWidth-1, y()+height()-3);
			gl.glVertex2f(x()+2+fillWidth+1, y()+1);
			gl.glVertex2f(x()+2+fillWidth+1, y()+height()-3);
			gl.glEnd();
		}
		
		if(screen.isConfiguring(this)) {
			if(isEnabled()) {
				gl.glColor3f(1, 1, 1);
			}else {
				gl.glColor3f(0.5f, 0.5f, 0.5f);
			}
			
			// The first arrow is drawn 16 px inside the left edge after a 90° rotation. The second
			// is moved width-32 along the rotated axis and turned 180°, so it sits near the right
			// edge pointing the other way.
			gl.glPushMatrix(); {
				gl.glTranslatef(x()+16, y()+height()/2, 0);
				gl.glRotatef(90, 0, 0, 1);
				MenuMan.drawArrow(gl, 0, 0, 8, 4, 2);
				
				gl.glTranslatef(0, -(width()-32), 0);
				gl.glRotatef(180, 0, 0, 1);
				MenuMan.drawArrow(gl, 0, 0, 8, 4, 2);
			}gl.glPopMatrix();
		}
	}
	
	@Override
	public void renderConfig(GL2 gl, float interp) {}
}
