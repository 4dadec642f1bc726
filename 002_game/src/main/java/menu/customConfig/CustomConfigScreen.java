/*
 * A scrolling screen of CCItem rows with a tall back button to their right. Moving left from the
 * back button returns to the preferred row, and releasing the button escapes. While an item is
 * being configured, axis traversal and input events go to that item instead of normal navigation.
 * Rendering draws the visible buttons first, then all visible row text in one text pass with y
 * flipped, then the rotated Go Back label, and finally the configuring item's own graphics.
 * Subclasses implement propertyChanged to react to committed changes.
 */
package menu.customConfig;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import io.IOH;
import io.IOHEvent;

import java.util.ArrayList;

import menu.MenuMan;
import menu.ScrollingMenuScreen;
import menu.Selectable;

import util.Calc;

public abstract class CustomConfigScreen extends ScrollingMenuScreen<Object, CCConfigurable> {
	/**
	 * Field initializers run after the superclass constructor, so createBackButton sees the state
	 * that constructor established. Subclasses can override createBackButton to supply another
	 * button.
	 */
	public final Selectable<Object> backButton = createBackButton();
	
	public CustomConfigScreen(MenuMan menuMan) {
		// Defaults: rows start at x 64 and y 32, and each is 496 wide and 48 high.
		this(menuMan, 64, 32, 496, 48);
	}
	
	public CustomConfigScreen(MenuMan menuMan, int xOffs, int yOffs, int bWidth, int bHeight) {
		super(menuMan, xOffs, yOffs, bWidth, bHeight);
	}
	
	// ########## Implementor Stuffs ##########
	
	protected Selectable<Object> createBackButton() {
		// Placed at x 576, just right of the default row span 64+496 = 560, and as tall as all
		// visible rows.
		return new Selectable<Object>(null, 576, yOffset, 32, buttonHeight*maxButtonsV) {
			// Returns null when there are no rows. Otherwise the preferred row is capped at the
			// last index; e.g. preferred 7 with 5 rows gives row 4.
			public Selectable<?> left(){return scrollingList.isEmpty() ? null : scrollingList.get(Math.min(getPreferredY(), scrollingList.size()-1));}
			
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if(!isStillHighlighted)return false;
				escape(mouse);
				return true;
			}
			
			public void highlight() {
				highlight = this;
			}
		};
	}
	
	protected void highlightDefault() {
		if(scrollingList.isEmpty()) {
			backButton.highlight();
		}else {
			// Calc.limit keeps the preferred row within 0..size-1, so a stale preference still
			// lands on a real row.
			scrollingList.get(Calc.limit(getPreferredY(), 0, scrollingList.size()-1)).highlight();
		}
	}
	
	public abstract void propertyChanged(CCItem item);
	
	// ########## Behaviour ##########
	
	protected void handleAxisTraversal(byte axis, byte direction) {
		// While an item is configured, directional moves adjust that item instead of moving the
		// highlight.
		if(configuring != null) {
			configuring.traverse(axis, direction);
		}else {
			super.handleAxisTraversal(axis, direction);
		}
	}
	
	public void handleConfiguration(IOHEvent e, CCConfigurable configuring) {
		// Branches are tested in order, so escape wins over a mouse press and a mouse press wins
		// over enter. Events that match nothing are ignored.
		if(isEscape(e)) {//escape
			configuring.cancel();
		}else if(e.eventType == 2) {
			configuring.mousePress();
		}else if(isEnter(e, true)) {//confirm
			configuring.confirm();
		}else if ((e.eventType == 0 && e.code == 37) || e.eventType == 10 || (e.eventType == 4 && IOH.controls.moveLeft.matches(e))) {//left
			configuring.traverse((byte)-1, (byte)0);
		}else if ((e.eventType == 0 && e.code == 39) || e.eventType == 8 || (e.eventType == 4 && IOH.controls.moveRight.matches(e))) {//right
			configuring.traverse((byte)1, (byte)0);
		}else if ((e.eventType == 0 && e.code == 38) || e.eventType == 9 || (e.eventType == 4 && IOH.controls.moveUp.matches(e))) {//up
			configuring.traverse((byte)0, (byte)-1);
		}else if ((e.eventType == 0 && e.code == 40) || e.eventType == 11 || (e.eventType == 4 && IOH.controls.moveDown.matches(e))) {//down
			configuring.traverse((byte)0, (byte)1);
		}
	}
	
	public void stepConfiguration(CCConfigurable configuring) {
		// Per-step hook; only mouse movement is passed on to the configured item.
		if(IOH.mouseMoved()) {
			configuring.mouseMove();
		}
	}
	
	public void destroy() {}
	
	// ########## Graphics ##########
	
	public void render(GL2 gl, float interp) {
		super.render(gl, interp);
		
		MenuMan.drawButton(gl, backButton, highlight, mouseHover, false);
		
		gl.glColor3f(1, 1, 1);
		gl.glPushMatrix();
		{
			// The 90° rotation runs the icon along the tall button, so drawIcon's x argument acts
			// along screen y and places the icon 28 px above the bottom. The extra +24 offsets the
			// width swung left of the pivot by the rotation.
			gl.glTranslated(backButton.x()+(backButton.width()-24)/2+24, 0, 0);
			gl.glRotated(90, 0, 0, 1);
			MenuMan.drawIcon(gl, backButton.y()+backButton.height()-28, 0, 24, 24, GFX.tex("m_goback").tex[0]);
		}gl.glPopMatrix();
		
		// Only existing rows from scroll to scroll+maxButtonsV-1 are drawn, and non-CCItem entries
		// are skipped.
		for(int i = scroll;i < Math.min(scrollingList.size(), scroll+maxButtonsV);i++) {
			Selectable<Object> e = scrollingList.get(i);
			if(e instanceof CCItem)((CCItem)e).renderButton(gl);
		}
		
		// Text baseline sits half a row down plus a fifth of the font size; e.g. 48-px rows and
		// font size 48 give 24+9 = 33.
		int tyOffs = buttonHeight/2+kirsty48.getFont().getSize()/5;
		gl.glPushMatrix();
		{
			gl.glTranslatef(0, tyOffs, 0);
			// The y flip cancels the -y() that rows pass to draw3D, so text lands on its row and
			// reads upright.
			gl.glScalef(1, -1, 0);
			
			kirsty48.setColor(1, 1, 1, 1f);
			kirsty48.begin3DRendering();
			
			// All visible rows share one begin/end pass of the text renderer.
			for(int i = scroll;i < Math.min(scrollingList.size(), scroll+maxButtonsV);i++) {
				Selectable<Object> e = scrollingList.get(i);
				if(e instanceof CCItem)((CCItem)e).renderText(gl, kirsty48);
			}
			
			kirsty48.end3DRendering();
		}
		gl.glPopMatrix();

		tyOffs = kirsty48.getFont().getSize()/5;
		gl.glPushMatrix();
		{
			gl.glTranslated(backButton.x(), backButton.y(), 0);
			// The label starts 9 px into the button, is rotated to run along it, and is flipped
			// like the row text.
			gl.glTranslatef(tyOffs, 9, 0);
			gl.glRotated(90, 0, 0, 1);
			gl.glScalef(1, -1, 0);
			
			kirsty48.setColor(1, 1, 1, 1f);
			kirsty48.begin3DRendering();
			kirsty48.draw3D(text("Go Back", null), 0, 0, 0, 0.5f);
			kirsty48.end3DRendering();
		}
		gl.glPopMatrix();
		
		// Drawn last so the configuring item's graphics appear above everything else.
		if(configuring != null)configuring.renderConfig(gl, interp);
	}
	
	// ########## Internal Utilities ##########
	
	@Override
	public void putSelectables(ArrayList<Selectable<?>> buf) {
		// The back button is added after the inherited selectables so it is collected with them.
		super.putSelectables(buf);
		buf.add(backButton);
	}
}
