/*
 * Lists the window's display modes as a scrolling menu, with a default entry first and a tall Go
 * Back button to the right. The list is rebuilt from the modes the window reports, sorted by
 * height and filtered to at least 640×360. The highlight returns to the same mode where it is
 * still listed. Choosing an entry opens DisplayModeTestScreen for that mode, escaping returns to
 * DisplayScreen, and destroy saves the controls.
 */
package menu;

import com.jogamp.opengl.GL2;

import display.DisplayModeID;

import graphics.GFX;

import io.IOH;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import main.Main;

public class DisplayModeSelectScreen extends ScrollingMenuScreen<DisplayModeID, Configurable> {
	private final ArrayList<DisplayModeID> DisplayModes;
	private Selectable<DisplayModeID> defaultDisplayModeIDItem;
	private Selectable<Object> cancelButton;
	public DisplayModeSelectScreen(MenuMan m) {
		super(m, 496, 48);
		// Row 0 is a default DisplayModeID, which rebuildDisplayModeList puts back at the head of
		// the list each time.
		defaultDisplayModeIDItem=displayModeIDItem(0, new DisplayModeID());
		scrollingList.add(defaultDisplayModeIDItem);
		DisplayModes=new ArrayList<DisplayModeID>();
		rebuildDisplayModeList();
		// The button spans all visible rows, so its height is maxButtonsV rows.
		cancelButton=new Selectable<Object>(null, 576, yOffset, 32, buttonHeight*maxButtonsV) {
			@Override
			public Selectable<?> left() {
				// Moving left lands on the row last highlighted, clamped to the last entry when
				// the list is shorter.
				return scrollingList.get(Math.min(getPreferredY(),scrollingList.size()-1));
			}
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted) return false;
				escape(mouse);
				return true;
			}
			@Override
			public void highlight() {
				highlight=this;
			}
		};
	}
	private Selectable<DisplayModeID> displayModeIDItem(final int index, DisplayModeID c) {
		return new Selectable<DisplayModeID>(c, xOffset, -1, buttonWidth, buttonHeight) {
			@Override
			public Selectable<DisplayModeID> up() {
				return element(index-1);
			}

			@Override
			public Selectable<DisplayModeID> down() {
				return element(index+1);
			}
			@Override
			public Selectable<?> right() {
				return cancelButton;
			}
			@Override
			public int y() {
				// Rows are placed relative to scroll, so the -1 y passed above is never used.
				return yOffset+buttonHeight*(index-scroll);
			}
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted) return false;
				MenuMan.playConfirm();
				menuMan.showMenu(new DisplayModeTestScreen(menuMan, DisplayModeSelectScreen.this, thing), mouse);
				return true;
			}
			@Override
			public void highlight() {
				// Stores the row for the cancel button's left() and keeps the row scrolled into
				// view.
				setPreferredY(index);
				highlight=this;
				scrollTo(index);
			}
		};
	}
	private void rebuildDisplayModeList() {
		DisplayModeID[] conts=Main.window.getDisplayModes();
		// The null mode sorts first, and the rest run by ascending height.
		if (conts!=null) Arrays.sort(conts, new Comparator<DisplayModeID>() {
			@Override
			public int compare(DisplayModeID o1, DisplayModeID o2) {
				if (o1.isNull()) return -1;
				if (o2.isNull()) return 1;
				return o1.height-o2.height;
			}
		});
		DisplayModes.clear();
		if (conts!=null) DisplayModes.addAll(Arrays.asList(conts));
		scrollingList.clear();
		scrollingList.add(defaultDisplayModeIDItem);
		// Row numbers start at 1, after the default entry, and advance only for modes that get a
		// row, so they match positions in scrollingList.
		int foundHighlight=0, foundSelection=0, i=1;
		for (DisplayModeID c : DisplayModes) {
			final boolean isSelected=c.equals(Main.winSettings.fullscreenMode);
			// The current fullscreen mode is listed even when it is below the size limit, so the
			// selection stays visible.
			if (accepts(c) || isSelected) {
				Selectable<DisplayModeID> cs=displayModeIDItem(i, c);
				scrollingList.add(cs);
				if (isSelected) foundSelection=i;
				if (highlight!=null && c.equals(highlight.thing)) {
					cs.highlight();
					foundHighlight=i;
				}
				i++;//<- excluded in false case
			}
		}
		// Runs when the previously highlighted mode is gone. If the highlight is on something that
		// isn't a mode, such as the Go Back button, it stays there and the list only scrolls to
		// the selected mode. Otherwise the selected mode's row, or the default row, takes the
		// highlight.
		if (foundHighlight==0) {
			if (highlight!=null && (highlight.thing==null || !(highlight.thing instanceof DisplayModeID))) {
				if (foundSelection!=0) scrollTo(foundSelection);
			}
			else if (foundSelection==0) defaultDisplayModeIDItem.highlight();
			else scrollingList.get(foundSelection).highlight();
		}
		clampScroll();
	}
	private boolean accepts(DisplayModeID m) {
		// For example, 800×600 is listed, while 1024×300 is dropped because of its height.
		if (m.width<640|| m.height<360) return false;
		return true;
	}
	@Override
	protected void escape(boolean mouse) {
		MenuMan.playBack();
		menuMan.showMenu(new DisplayScreen(menuMan), mouse);
	}
	private byte flash=0;
	@Override
	public void stepWithoutConfiguration() {
		super.stepWithoutConfiguration();
		// While flash is positive, render draws that many fewer rows; it drops by one each step.
		if (flash>0) flash--;
	}
	@Override
	public void render(GL2 gl, float interp) {
		super.render(gl, interp);
		MenuMan.drawButton(gl, cancelButton, highlight, mouseHover, false);

		gl.glColor3f(1,1,1);
		
		//Draw cancel icon
		gl.glPushMatrix();
		// The icon and label are rotated 90 degrees so they run along the tall button.
		gl.glTranslated(cancelButton.x()+(cancelButton.width()-24)/2+24, 0, 0);
		gl.glRotated(90, 0, 0, 1);
		MenuMan.drawIcon(gl,
				cancelButton.y()+cancelButton.height()-28, 0,
				24, 24, GFX.tex("m_goback").tex[0]);
		gl.glPopMatrix();

		int tyOffset=kirsty48.getFont().getSize()/5;
		gl.glPushMatrix();
		gl.glTranslated(cancelButton.x(), 32, 0);
		gl.glTranslatef(tyOffset, 9, 0);
		gl.glRotated(90, 0, 0, 1);
		gl.glScalef(1, -1, 0);
		kirsty48.setColor(1, 1, 1, 1);
		kirsty48.begin3DRendering();
		kirsty48.draw3D(text("Go Back", null), 0, 0, 0, .5f);
		kirsty48.end3DRendering();
		gl.glPopMatrix();

		//Display elements in list.

		int txOffset=16, txBorder=40;
		// Places text half a row down, plus a fifth of the font size.
		tyOffset=buttonHeight/2+kirsty48.getFont().getSize()/5;
		//Buttons behind text
		for (int i=scroll,y=0;
				i<scrollingList.size() && y<maxButtonsV-flash;
				i++,y++) {
			Selectable<DisplayModeID> cs=scrollingList.get(i);
			boolean s=cs.thing.equals(Main.winSettings.fullscreenMode);
			MenuMan.drawButton(gl,
					cs==highlight?true:false,
					mouseHover, s,
					xOffset, yOffset+y*buttonHeight, buttonWidth, buttonHeight);
			MenuMan.drawCheckmark(gl, xOffset+buttonWidth-32, yOffset+(y+.5f)*buttonHeight-12,24,s);
		}
		//Text:
		gl.glPushMatrix();
		gl.glTranslatef(txOffset, tyOffset, 0);
			// The y axis is flipped for text, so row positions below are negated as
			// -yOffset-buttonHeight*y.
			gl.glScalef(1, -1, 0);
			kirsty48.setColor(1, 1, 1, 1);
			kirsty48.begin3DRendering();
			for (int i=scroll,y=0;
					i<scrollingList.size() && y<maxButtonsV-flash;
					i++,y++) {
				DisplayModeID cont=scrollingList.get(i).thing;
				String str=cont.name();
				kirsty48.draw3D(
						MenuMan.fitWidth(kirsty48, str, buttonWidth-txOffset-txBorder, .5f),
						xOffset, -yOffset-buttonHeight*y, 0, .5f);
			}
			kirsty48.end3DRendering();
		gl.glPopMatrix();
	}
	@Override
	public void putSelectables(ArrayList<Selectable<?>> buf) {
		super.putSelectables(buf);
		buf.add(cancelButton);
	}
	@Override
	public void destroy() { IOH.controls.save(); }
}
