/*
 * Runs a vertically scrolling list of selectables, showing at most maxButtonsV rows starting at
 * row scroll, plus an up arrow, a down arrow and a draggable scrollbar placed 32 pixels left of
 * the list. The arrows, the mouse wheel, dragging and scrollTo all change the shared scroll index.
 * putSelectables exposes only the visible slice and the three controls, and render draws the
 * controls from the same index. Subclasses fill scrollingList; the arrow navigation and clicks
 * need it to be non-empty, and render draws nothing while it is empty.
 */
package menu;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import io.IOH;

import java.awt.Point;
import java.util.ArrayList;

import util.Calc;

/** Utility abstract class implementing a scrolling menu */
public abstract class ScrollingMenuScreen<T, C extends Configurable> extends MenuScreen<C> {

	/**
	 * Top-left corner of the list; the scroll controls sit in the 32-pixel column just left of
	 * xOffset.
	 */
	public final int xOffset, yOffset;
	
	/** maximum number of buttons visible vertically at once */
	protected int maxButtonsV;
	
	/** index of the first row of buttons that will be displayed */
	protected int scroll = 0;
	
	/** a list of elements that can be scrolled through */
	protected final ArrayList<Selectable<T>> scrollingList = new ArrayList<>();
	
	/**
	 * Size of one list row; buttonHeight sets how many rows fit and where the down arrow sits.
	 */
	protected int buttonWidth, buttonHeight;
	
	/**
	 * Arrow buttons and scrollbar track; they are anonymous subclasses built in the constructor so
	 * that their geometry follows the list's size.
	 */
	protected Selectable<Object> upButton, scrollbar, downButton;
	
	public ScrollingMenuScreen(MenuMan menuMan, int buttonWidth, int buttonHeight) {
		// Uses the default list offset of 64 by 32.
		this(menuMan, 64, 32, buttonWidth, buttonHeight);
	}
	
	public ScrollingMenuScreen(MenuMan menuMan, int xOffset, int yOffset, int buttonWidth, int buttonHeight) {
		super(menuMan);
		
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		
		this.buttonWidth = buttonWidth;
		this.buttonHeight = buttonHeight;
		
		// Fits rows into a 360-unit-high area, less the top offset and up to 32 more as a bottom
		// margin; with yOffset 32 and buttonHeight 32, (360-32-32)/32 = 9 rows.
		maxButtonsV = (360 - yOffset - Math.min(32, yOffset)) / buttonHeight;
		upButton = new Selectable<Object>(null, xOffset-32, yOffset, 32, 24) {
			@Override public Selectable<?> right() { return scrollingList.get(scroll); }
			@Override public Selectable<?> down() {	return scrollingList.get(0); }
			@Override public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted) return false;
				if (scrollRelative(-1)) {
					MenuMan.playTraverse();
					return true;
				} else {
					return false;
				}
			}
			@Override public void highlight() { highlight = upButton; }
		};
		downButton = new Selectable<Object>(null, xOffset-32, -1, 32, 24) {
			// Keeps the arrow's bottom edge level with the last visible row; with yOffset 32,
			// height 32, 20 items and 9 rows, 32+288-24 = 296.
			@Override public int y() { return yOffset + buttonHeight * Math.min(scrollingList.size(), maxButtonsV) - 24; }
			@Override public Selectable<?> right() {
				return scrollingList.get(
					Math.min(scroll + maxButtonsV - 1, scrollingList.size() - 1));
			}
			@Override public Selectable<?> up() { return scrollingList.get(scrollingList.size() - 1); }
			@Override public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted) return false;
				if (scrollRelative(1)) {
					MenuMan.playTraverse();
					return true;
				} else {
					return false;
				}
			}
			@Override public void highlight() { highlight = downButton; }
		};
		scrollbar = new Selectable<Object>(null, xOffset-32, yOffset + 24, 32, -1) {
			
			@Override public int height() {
				// The track runs from just under the up arrow down to the down arrow, so it grows
				// and shrinks with the list.
				return downButton.y()-y();
			}
			
			@Override public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) { return false; }
			
			@Override
			public void primaryDrag() {
				int y0 = y(), y1 = y()+height();
				Point loc = menuMan.windowToMenuSpace(IOH.mouseX(), IOH.mouseY());
				float fm = (float) (loc.y - y0) / (y1 - y0);
				// The local scroll shadows the field, hence the qualified assignment below.
				// Subtracting half a page centres the window on the pointer: halfway down with 20
				// items and 9 rows gives 10-4 = 6.
				float scroll = fm * scrollingList.size() - maxButtonsV / 2;
				// Calc.limit's max is exclusive, so the upper bound here is size-maxButtonsV with at
				// least 0, the same as the bound used by scrollRelative and clampScroll.
				ScrollingMenuScreen.this.scroll = Calc.limit(
					(int) scroll, 0, Math.max(1, scrollingList.size() + 1 - maxButtonsV));
			}
			
			@Override public boolean isPrimaryDraggable() { return true; }
			
			@Override public void highlight() { highlight = scrollbar; }
			
		};
	}
	
	public void scrollTo(int index) {
		// Moves the window the least amount that brings index into view; with scroll 0, 9 rows and
		// index 12, scroll becomes 4, showing rows 4 to 12.
		if (index > scroll + maxButtonsV - 1) {
			scroll = index - maxButtonsV + 1;
		} else if (index < scroll) {
			scroll = index;
		}
	}
	
	/** Returns true if the scroll changes. */
	protected boolean scrollRelative(int amount) {
		int oldScroll = scroll;
		// The outer max is applied last, so a list shorter than one page always leaves scroll at
		// 0. The arrow buttons use the changed flag to play a sound only when the view actually
		// moved.
		scroll = Math.max(0, Math.min(scroll + amount, scrollingList.size() - maxButtonsV));
		if (scroll != oldScroll) return true;
		else return false;
	}
	
	/**
	 * Brings scroll back into 0 to size-maxButtonsV (or 0) after the list changes length.
	 */
	protected void clampScroll() {
		if (scroll < 0) scroll = 0;
		if (scroll > scrollingList.size() - maxButtonsV) scroll = Math.max(0, scrollingList.size() - maxButtonsV);
	}
	
	/** Returns the element with the given index, cyclical */
	public Selectable<T> element(int index) {
		return scrollingList.get(Calc.cyclic(index, scrollingList.size()));
	}

	@Override
	public void putSelectables(ArrayList<Selectable<?>> buf) {
		// subList needs scroll no larger than the list size.
		buf.addAll(scrollingList.subList(scroll, Math.min(scrollingList.size(), scroll + maxButtonsV)));
		buf.add(downButton);
		buf.add(upButton);
		buf.add(scrollbar);
	}
	
	@Override
	public synchronized void stepWithoutConfiguration() {
		if (IOH.getScrollWheelAmount() != 0) {
			forceHighlightUpdate = true;
			// Each whole unit of wheel movement scrolls one row; the fraction is truncated.
			scrollRelative((int) IOH.getScrollWheelAmount());
		}
		super.stepWithoutConfiguration();
	};
	
	@Override
	public void render(GL2 gl, float interp) {
		if (!scrollingList.isEmpty()) {
			MenuMan.drawButton(gl, upButton, highlight, mouseHover, false);
			MenuMan.drawButton(gl, downButton, highlight, mouseHover, false);
			// An arrow is drawn at full brightness only while scrolling that way is still
			// possible, and dimmed otherwise.
			float i = scroll > 0 ? 1 : 0.667f;
			gl.glColor3f(i, i, i);
			MenuMan.drawArrow(gl, upButton.x()+16, upButton.y()+12, 12, -6, 2);
			i = scroll < scrollingList.size() - maxButtonsV ? 1 : 0.667f;
			gl.glColor3f(i, i, i);
			MenuMan.drawArrow(gl, downButton.x()+16, downButton.y()+12, 12, 6, 2);
			
			gl.glColor4f(0, 0, 0, 0.125f);
			float y0 = upButton.y()+upButton.height(), y1 = downButton.y();
			GFX.drawRectangle(upButton.x(), y0, upButton.x()+upButton.width(), y1);
			// The thumb covers the visible fraction of the list, interpolated along the track;
			// scroll 4 of 20 items with 9 rows gives fu 0.2 and fd 0.65.
			float fu = (float) scroll / scrollingList.size(),
				fd = Math.min(1, (float) (scroll + maxButtonsV) / scrollingList.size());
			gl.glColor4f(1, 1, 1, highlight == scrollbar ? (mouseHover ? 0.5f : 0.33f) : 0.25f);
			GFX.drawRectangle(
				upButton.x()+2,
				y0 * (1 - fu) + y1 * fu,
				upButton.x()+upButton.width()-2,
				y0 * (1 - fd) + y1 * fd);
		}
	}
	
	public int getScroll() {
		return scroll;
	}
	
	public int getButtonWidth() {
		return buttonWidth;
	}
	
	public int getButtonHeight() {
		return buttonHeight;
	}

}
