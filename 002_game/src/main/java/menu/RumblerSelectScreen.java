/*
 * Lets the user set an intensity from 0 to 1 for each rumbler that IOH reports, shown as a
 * scrolling list of slider rows plus a tall button on the right that leaves the screen. The
 * constructor copies IOH.controls.rumblers to the detected count and puts that copy back into
 * IOH.controls, so every edit made through RumblerConfigurable writes straight into the live
 * settings, which destroy then saves. Setting any value arms a 15-step preview counter, and both
 * step methods drain it by calling IOH.rumble once per step. Values change by mouse drag, snapped
 * to hundredths, or in steps of 0.05 while a row is being configured; escape restores the value
 * captured when configuration began.
 */
package menu;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import io.IOH;
import io.IOHEvent;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;

import util.Calc;

public class RumblerSelectScreen extends ScrollingMenuScreen<RumblerSelectScreen.RumblerConfigurable,RumblerSelectScreen.RumblerConfigurable> {
	/**
	 * Reads and writes one slot of the outer screen's rumblers array by index, so the slider and
	 * the live controls always agree.
	 */
	public class RumblerConfigurable implements Configurable {
		int rumblerIndex;
		public RumblerConfigurable(int rumblerIndex) {
			this.rumblerIndex=rumblerIndex;
		}

		public float getValue() {
			return rumblers[rumblerIndex];
		}

		public void setValue(float value) {
			rumblers[rumblerIndex]=value;
			// Every change re-arms the preview, so the device vibrates for 15 more steps and the
			// user can feel the new level.
			preview=15;
		}

		@Override
		public String toString() {
			return "Rumbler "+(rumblerIndex+1)+" intensity";
		}
	}
	private Selectable<Object> okButton;
	private float[] rumblers;
	/**
	 * -1 means no pending drag value; render then draws the bar from the stored value and skips
	 * the thin marker.
	 */
	private float dragTmp=-1;
	/**
	 * Value captured when keyboard or controller configuration starts, written back on escape; -1
	 * when nothing is captured.
	 */
	private float cancelValue=-1;
	private int preview=0;

	public RumblerSelectScreen(MenuMan menuMan) {
		super(menuMan, 496, 48);
		int numRumblers=IOH.getNumRumblers();
		// Arrays.copyOf pads with zeros or truncates to the detected count, e.g. one stored value
		// and two rumblers gives [v, 0]; assigning the copy back makes edits live.
		rumblers=Arrays.copyOf(IOH.controls.rumblers,numRumblers);
		IOH.controls.rumblers=rumblers;
		for(int i=0;i<numRumblers;i++) {
			scrollingList.add(rumblerItem(i,new RumblerConfigurable(i)));
		}

		// "OK"/"Go Back" button
		okButton=new Selectable<Object>(null,576,yOffset,32,buttonHeight*maxButtonsV) {
			// Returns the row at the preferred position, clamped to the last row, or null when
			// there are no rows to move to.
			@Override public Selectable<?> left() {
				if(scrollingList.isEmpty()) return null;
				else return scrollingList.get(Math.min(getPreferredY(),scrollingList.size()-1));
			}

			@Override
			public boolean primaryRelease(boolean mouse,boolean isStillHighlighted) {
				// Leaves only if the release happens while still highlighted; a release elsewhere
				// is reported as unhandled.
				if(isStillHighlighted) escape(mouse);
				else return false;
				return true;
			}

			@Override
			public void highlight() {
				highlight=this;
			}
		};

		// With no rumblers the button is the only thing to highlight; otherwise the remembered row
		// gets the highlight.
		if(scrollingList.isEmpty()) okButton.highlight();
		else scrollingList.get(Calc.limit(getPreferredY(),0,scrollingList.size())).highlight();
	}

	private Selectable<RumblerConfigurable> rumblerItem(int index,RumblerConfigurable c) {
		return new Selectable<RumblerConfigurable>(c,xOffset,-1,buttonWidth,buttonHeight) {
			@Override public Selectable<RumblerConfigurable> up() { return element(index-1); }
			@Override public Selectable<RumblerConfigurable> down() { return element(index+1); }
			@Override public Selectable<?> right() { return okButton; }

			@Override
			public int y() {
				// Rows are placed relative to scroll, e.g. index 5 with scroll 3 sits two button
				// heights below yOffset.
				return yOffset+buttonHeight*(index-scroll);
			}

			@Override
			public boolean primaryRelease(boolean mouse,boolean isStillHighlighted) {
				// A mouse release only plays a sound because mouse edits happen by dragging; a key
				// or controller release saves the current value for cancel and enters
				// configuration.
				if(mouse) MenuMan.playConfirm();
				else if(isStillHighlighted) {
					cancelValue=c.getValue();
					configure(thing);
				}
				else return false;
				return true;
			}

			@Override
			public void primaryDrag() {
				Point p=menuMan.windowToMenuSpace(IOH.mouseX(),IOH.mouseY());
				// Maps the cursor across the row to 0..1 and rounds to hundredths, e.g. 100 px
				// into a 400 px row gives 0.25.
				float nVal=Calc.limit((float)(p.x-x())/width(),0,1);
				nVal=(float)(Math.round(nVal*100))/100;
				float oVal=c.getValue();
				// The sound plays only when the rounded value moves, so holding the cursor still
				// stays silent.
				if(nVal!=oVal) MenuMan.playSlider(nVal);
				c.setValue(nVal);
			}

			@Override
			public boolean isPrimaryDraggable() {
				return true;
			}

			@Override
			public void highlight() {
				// Recording the preferred position lets the button's left() return to this row;
				// scrolling keeps it visible.
				setPreferredY(index);
				highlight=this;
				scrollTo(index);
			}
		};
	}

	@Override protected void escape(boolean mouse) {
		MenuMan.playBack();
		menuMan.showMenu(new MappingScreen(menuMan),mouse);
	}

	@Override
	public void stepWithoutConfiguration() {
		super.stepWithoutConfiguration();
		stepPreview();
	}

	@Override
	public void stepConfiguration(RumblerConfigurable configuring) {
		super.stepConfiguration(configuring);
		stepPreview();
	}

	private void stepPreview() {
		if(preview>0) {
			IOH.rumble(1f);
			preview--;
		}
	}

	@Override
	protected void handleAxisTraversal(byte dx,byte dy) {
		// While a row is configured, horizontal input changes its value instead of moving the
		// highlight, and vertical input is ignored.
		if(configuring!=null) {
			if(dx<0) confLeft();
			else if(dx>0) confRight();
		}
		else super.handleAxisTraversal(dx,dy);
	}

	@Override
	public void handleConfiguration(IOHEvent e,RumblerConfigurable configuring) {
		if(isEscape(e)) {// cancel
			configuring.setValue(cancelValue);
			cancelValue=-1;
			MenuMan.playBack();
			configure(null);
		}
		else if(e.eventType==2||isEnter(e,true)) {// complete
			MenuMan.playConfirm();
			configure(null);
			forceHighlightUpdate=true;
		}

		else if(e.eventType==0&&e.code==KeyEvent.VK_LEFT ||
				e.eventType==10||
				e.eventType==4&&IOH.controls.moveLeft.matches(e)) {
			confLeft();
		}
		else if(e.eventType==0&&e.code==KeyEvent.VK_RIGHT ||
				e.eventType==8||
				e.eventType==4&&IOH.controls.moveRight.matches(e)) {
			confRight();
		}
	}

	/**
	 * At 1 the invalid sound plays, yet setValue still runs clamped, so the preview re-arms; e.g.
	 * 0.98 becomes 1.0.
	 */
	private void confRight() {
		float val=configuring.getValue();
		if(val>=1) MenuMan.playInvalid();
		else MenuMan.playSlider(val);
		configuring.setValue(Math.min(1,val+.05f));
	}

	private void confLeft() {
		float val=configuring.getValue();
		if(val<=0) MenuMan.playInvalid();
		else MenuMan.playSlider(val);
		configuring.setValue(Math.max(0,val-.05f));
	}

	@Override
	public void render(GL2 gl,float interp) {
		super.render(gl,interp);
		MenuMan.drawButton(gl,okButton,highlight,mouseHover,false);
		gl.glColor3f(1,1,1);
		gl.glPushMatrix();
		gl.glTranslated(okButton.x()+(okButton.width()-24)/2+24,0,0);
		gl.glRotated(90,0,0,1);
		MenuMan.drawIcon(gl,okButton.y()+okButton.height()-28,0,24,24,
				GFX.tex("m_goback").tex[0]);
		gl.glPopMatrix();
		// A fifth of the font size serves as the baseline offset for the vertical label.
		int tyOffset=kirsty48.getFont().getSize()/5;
		gl.glPushMatrix();
		gl.glTranslated(okButton.x(),32,0);
		gl.glTranslatef(tyOffset,9,0);
		gl.glRotated(90,0,0,1);
		// Flips the y axis so text from the renderer comes out upright in menu coordinates.
		gl.glScalef(1,-1,0);
		kirsty48.setColor(1,1,1,1);
		kirsty48.begin3DRendering();
		kirsty48.draw3D(text("Go Back",null),0,0,0,.5f);
		kirsty48.end3DRendering();
		gl.glPopMatrix();

		int txOffset=16;
		tyOffset=buttonHeight/2+kirsty48.getFont().getSize()/5;
		// Draws only the visible rows, starting at scroll and stopping after maxButtonsV rows or
		// at the end of the list.
		for(int i=scroll,y=0;i<scrollingList.size()&&y<maxButtonsV;i++,y++) {
			Selectable<RumblerConfigurable> cs=scrollingList.get(i);
			MenuMan.drawButton(gl,cs,highlight,mouseHover,configuring==cs.thing);
			float value=cs.thing.getValue();
			gl.glColor4f(0,1,1,.5f);
			gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			gl.glVertex2f(cs.x()+2,cs.y()+1);
			gl.glVertex2f(cs.x()+2,cs.y()+cs.height()-3);
			// The bar fills the row's inner width, inset 2 px per side, in proportion to the
			// value, e.g. 0.5 in a 400 px row gives 198 px.
			float w=(cs.width()-4)*(dragTmp==-1?value:dragTmp);
			gl.glVertex2f(cs.x()+2+w,cs.y()+1);
			gl.glVertex2f(cs.x()+2+w,cs.y()+cs.height()-3);
			gl.glEnd();
			// A 2 px white marker shows the stored value while the bar shows the drag value.
			if(dragTmp!=-1) {// draw 'real bar position'
				gl.glBegin(GL2.GL_TRIANGLE_STRIP);
				w=(cs.width()-4)*value;
				gl.glColor4f(1,1,1,1);
				gl.glVertex2f(cs.x()+2+w-1,cs.y()+1);
				gl.glVertex2f(cs.x()+2+w-1,cs.y()+cs.height()-3);
				gl.glVertex2f(cs.x()+2+w+1,cs.y()+1);
				gl.glVertex2f(cs.x()+2+w+1,cs.y()+cs.height()-3);
				gl.glEnd();
			}
			// Arrows at both ends of the configured row show that left and right now change its
			// value.
			if(isConfiguring(cs.thing)) {
				gl.glColor3f(.5f,.5f,.5f);
				gl.glPushMatrix();
				gl.glTranslatef(cs.x()+16,cs.y()+cs.height()/2,0);
				gl.glRotatef(90,0,0,1);
				MenuMan.drawArrow(gl,0,0,8,4,2);
				gl.glTranslatef(0,-(cs.width()-32),0);
				gl.glRotatef(180,0,0,1);
				MenuMan.drawArrow(gl,0,0,8,4,2);
				gl.glPopMatrix();
			}
		}

		// text
		gl.glPushMatrix();
		gl.glTranslatef(txOffset,tyOffset,0);
		gl.glScalef(1,-1,0);
		kirsty48.setColor(1,1,1,1);
		kirsty48.begin3DRendering();
		for(int i=scroll,y=0;i<scrollingList.size()&&y<maxButtonsV;i++,y++) {
			RumblerConfigurable cont=scrollingList.get(i).thing;
			String line=cont.toString();
			kirsty48.draw3D(line,xOffset,-yOffset-(buttonHeight)*y,0,.5f);
			float val=cont.getValue();
			// Zero is shown as Off; any other value is shown as a percentage, e.g. 0.35 becomes
			// 35%.
			if(val==0) line="Off";
			else line=Math.round(cont.getValue()*100)+"%";
			// Subtracting half the text width centres the value on a point 40 px left of the row's
			// right edge.
			kirsty48.draw3D(line,xOffset+buttonWidth-40-(int)kirsty48.getBounds(line).getWidth()/2,-yOffset-(buttonHeight)*y,0,.5f);
		}
		kirsty48.end3DRendering();
		gl.glPopMatrix();

		String emptyMessage=null;
		// The message appears only when no rumbler is detected.
		if(scrollingList.isEmpty()) emptyMessage=text("NoSaves","No rumblers detected");

		if(emptyMessage!=null) {// draw the empty message
			tyOffset=kirsty48.getFont().getSize()/5;
			int tw=(int)(kirsty48.getBounds(emptyMessage).getWidth()/2);
			int bh=16;

			// centered on whole window
			int midx=xOffset+buttonWidth/2;
			int midy=yOffset+maxButtonsV*buttonHeight/2;
			int pad=42;

			// box
			gl.glColor4f(0,0,0,.5f);
			gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			gl.glVertex2f(midx-tw/2-pad,midy-bh+tyOffset);
			gl.glVertex2f(midx-tw/2-pad,midy+bh+tyOffset);
			gl.glVertex2f(midx+tw/2+pad,midy-bh+tyOffset);
			gl.glVertex2f(midx+tw/2+pad,midy+bh+tyOffset);
			gl.glEnd();

			gl.glPushMatrix();
			gl.glTranslated(midx-tw/2,midy+tyOffset,0);
			gl.glTranslatef(0,tyOffset,0);
			gl.glScalef(1,-1,0);
			kirsty48.setColor(1,1,1,1);
			kirsty48.begin3DRendering();
			kirsty48.draw3D(emptyMessage,0,0,0,.5f);
			kirsty48.end3DRendering();
			gl.glPopMatrix();
		}
	}

	@Override
	public void putSelectables(ArrayList<Selectable<?>> buf) {
		super.putSelectables(buf);
		// Adds the button alongside the rows supplied by super.
		buf.add(okButton);
	}

	@Override
	public void destroy() {
		// Saves the controls, which now hold the rumblers array this screen edited in place.
		IOH.controls.save();
	}
}
