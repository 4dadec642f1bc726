/*
 * Lists the input devices reported by IOH so the player can pick which one drives the game, with a
 * fixed no-controller row at index 0 and two side buttons that toggle the game-controller filter
 * and re-query the devices. Highlighting a device row switches IOH to it at once, so the preview
 * drawn at the right reflects the highlighted device. Choosing a row records it and moves on to
 * the mapping screen, first offering a preset when one is known. Escape restores the controller
 * that was active when the screen opened. rebuildControllerList is the single place the rows are
 * rebuilt, and it must run after any change to the filter or device set.
 */
package menu;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import io.IOH;
import io.IOHEvent;
import io.controllers.ControllerID;
import io.controllers.ControllerModelInfo;

import java.util.ArrayList;
import java.util.Arrays;

import util.Calc;

public class ControllerSelectScreen extends ScrollingMenuScreen<ControllerID, Configurable> {
	/**
	 * Unfiltered snapshot of the devices from the last rebuild; the visible rows are built from it
	 * through accepts.
	 */
	private final ArrayList<ControllerID> controllers;
	private boolean useFilter = true;
	/**
	 * Compared by reference in render, so rebuildControllerList swaps it for the matching instance
	 * from the fresh list or clears it to null.
	 */
	private ControllerID selected;

	private Selectable<ControllerID> noIControllerIDItem;
	private Selectable<Object> filterButton;
	private Selectable<Object> refreshButton;

	/**
	 * Rows drawn per frame are maxButtonsV minus this value; with maxButtonsV of 6 it starts at 7,
	 * hides every row, then reveals one more row per step until the full list is back.
	 */
	private byte flash = 0;
	/**
	 * Captured when the screen is built, so escape can undo the live switching that highlighting
	 * rows performs.
	 */
	private ControllerID original = IOH.controls.currentControllerID;
	
	public ControllerSelectScreen(MenuMan menuMan) {
		super(menuMan, 352, 48);
		
		// Created before the first rebuild, because each rebuild puts this same instance back at
		// index 0.
		noIControllerIDItem = IControllerIDItem(0, new ControllerID());
		scrollingList.add(noIControllerIDItem);
		selected = original;
		controllers = new ArrayList<ControllerID>();
		
		rebuildControllerList();
		
		final int W = 160;
		// Twice the row height, so it sits beside the first two visible rows, matching the right()
		// rule of the list items.
		filterButton = new Selectable<Object>(null, 448, yOffset, W, buttonHeight*2) {
			@Override
			public Selectable<?> left() {
				return scrollingList.get(scroll);
			}
			@Override
			public Selectable<?> down() {
				return refreshButton;
			}
			@Override
			public boolean primaryRelease(final boolean mouse, final boolean isStillHighlighted) {
				if (!isStillHighlighted) return false;
				MenuMan.playConfirm();
				setFiltered(!useFilter);
				flash = (byte)(maxButtonsV + 1);
				return true;
			}
			@Override
			public void highlight() {
				ControllerSelectScreen.this.highlight = this;
			}
		};
		
		refreshButton = new Selectable<Object>(null, 448, yOffset + filterButton.height(), W, buttonHeight) {
			@Override
			public Selectable<?> left() {
				// Moves to the third visible row, or to the last row when the list ends before
				// that.
				if (scroll+2 >= scrollingList.size()) return scrollingList.get(scrollingList.size() - 1);
				return scrollingList.get(scroll+2);
			}
			@Override
			public Selectable<?> up() {
				return filterButton;
			}
			@Override
			public boolean primaryRelease(final boolean mouse, final boolean isStillHighlighted) {
				if (!isStillHighlighted) return false;
				
				MenuMan.playConfirm();
				// Devices are re-enumerated before the rows are rebuilt, so newly attached
				// hardware appears in the list.
				IOH.reloadJInput();
				rebuildControllerList();
				flash = (byte)(maxButtonsV + 1);
				return true;
			}
			@Override
			public void highlight() {
				ControllerSelectScreen.this.highlight = this;
			}
		};
		
		// Set after the rebuild, so the screen always opens on the no-controller row whatever the
		// rebuild chose.
		highlight = noIControllerIDItem;
	}
	
	@Override
	public void handleConfiguration(final IOHEvent e, final Configurable configuring) {
		// Controller events are dropped before the base handling, so only non-controller input
		// operates this screen.
		if (e.isControllerEvent()) return;
		super.handleConfiguration(e, configuring);
	}
	
	@Override
	protected void handleWithoutConfiguration(final IOHEvent e) {
		if (e.isControllerEvent()) return;
		super.handleWithoutConfiguration(e);
	}
	
	@Override
	protected void handleAxisTraversal(final byte dx, final byte dy) {
		// Navigation is defined by each selectable's up/down/left/right
	}

	/**
	 * Builds a row whose position and neighbours come from its list index, so indices must match
	 * the order in scrollingList.
	 */
	private Selectable<ControllerID> IControllerIDItem(final int index, final ControllerID c) {
		return new Selectable<ControllerID>(c, xOffset, -1, buttonWidth, buttonHeight) {
			@Override
			public Selectable<ControllerID> up() {
				return element(index - 1);
			}
			@Override
			public Selectable<ControllerID> down() {
				return element(index + 1);
			}
			@Override
			public Selectable<?> right() {
				// The filter button spans the first two visible rows and refresh the third; with
				// scroll 4, rows 4 and 5 lead to filter, row 6 to refresh, and later rows have no
				// right neighbour.
				if (index < scroll + 2) return filterButton;
				if (index < scroll + 3) return refreshButton;
				return null;
			}
			
			@Override
			public int y() {
				// Screen position follows the scroll offset, so the y given to the constructor is
				// never used for placement.
				return yOffset + buttonHeight * (index - scroll);
			}
			@Override
			public boolean primaryRelease(final boolean mouse, final boolean isStillHighlighted) {
				if (!isStillHighlighted) return false;
				MenuMan.playConfirm();
				selected = thing;
				// Any skin override is dropped when a new device is chosen, so the preset lookup
				// and preview go by the device itself.
				IOH.setControllerSkinOverride(null);
				final ControllerModelInfo guess = IOH.findSuggestedControllerModel(selected);
				// A confirmation screen is shown only when a model with a preset file is found;
				// both of its answers end on the mapping screen, and only yes loads the preset
				// first.
				if (guess != null && guess.presetFile != null) {
					menuMan.showMenu(new ConfirmScreen(menuMan, new MenuAction() {
						@Override
						public void run(final boolean mouse) {
							IOH.loadPreset(guess);
							menuMan.showMenu(new MappingScreen(menuMan), mouse);
						}
					}, new MenuAction() {
						@Override
						public void run(final boolean mouse) {
							menuMan.showMenu(new MappingScreen(menuMan), mouse);
						}
					},
					text("PresetFound1", "Preset Found"),
					text("PresetFound2", "Do you want to load the controller preset for:"),
					"",
					text("PresetFound3", "\"[_1]\"?", guess),
					"",
					text("PresetFound4", "(This will replace the current controller mappings.)")), mouse);
				} else {
					menuMan.showMenu(new MappingScreen(menuMan), mouse);
				}
				return true;
			}
			@Override
			public void highlight() {
				ControllerSelectScreen.this.highlight = this;
				// Highlighting alone makes this device active; escape relies on original to undo
				// it.
				IOH.setController(thing);
				scrollTo(index);
			}
		};
	}
	
	private void rebuildControllerList() {
		final ControllerID[] conts = IOH.getControllers();
		controllers.clear();
		if (conts != null) controllers.addAll(Arrays.asList(conts));
		scrollingList.clear();
		scrollingList.add(noIControllerIDItem);
		int foundHighlight = -1;
		int foundSelection = -1;
		// Starts at 1 because index 0 is the no-controller row.
		int i = 1;
		for (final ControllerID c : controllers) {
			if (accepts(c)) {
				final Selectable<ControllerID> cs = IControllerIDItem(i, c);
				scrollingList.add(cs);
				// Matched by Calc.equals, then reassigned so that render's reference comparison
				// marks the rebuilt row.
				if (Calc.equals(c, selected)) {
					selected = c;
					foundSelection = i;
				}
				if (highlight != null && highlight.thing == c) {
					cs.highlight();
					foundHighlight = i;
				}
				i ++;
			}
		}
		// A selection that is filtered out or no longer present is dropped rather than kept
		// invisible.
		if (foundSelection == -1) selected = null;
		if (foundHighlight == -1) {
			// When a side button holds the highlight it keeps it, and the list only scrolls to the
			// selection; otherwise the highlight falls to the selected row, or to the
			// no-controller row if nothing is selected.
			if (highlight != null && (highlight.thing == null || !(highlight.thing instanceof ControllerID))) {
				if (foundSelection != -1) scrollTo(foundSelection);
			} else if (foundSelection == -1) {
				noIControllerIDItem.highlight();
			} else {
				scrollingList.get(foundSelection).highlight();
			}
		}
		clampScroll();
	}
	
	private boolean accepts(final ControllerID c) {
		// With the filter off, every reported device is accepted.
		if (useFilter && !c.isGameController) return false;
		return true;
	}
	
	@Override
	protected void escape(final boolean mouse) {
		MenuMan.playBack();
		IOH.setController(original);
		menuMan.showMenu(new MappingScreen(menuMan), mouse);
	}
	
	void setFiltered(final boolean filtered) {
		if (filtered != useFilter) {
			useFilter = filtered;
			rebuildControllerList();
		}
	}
	
	@Override
	public void stepWithoutConfiguration() {
		super.stepWithoutConfiguration();
		if (flash > 0) flash --;
	}
	
	@Override
	public void render(final GL2 gl, final float interp) {
		super.render(gl, interp);
		
		MenuMan.drawButton(gl, filterButton, highlight, mouseHover, false);
		MenuMan.drawCheckmark(gl, filterButton.x() + filterButton.width() - 32, filterButton.y() + buttonHeight / 2 - 12, 24, useFilter);
		
		MenuMan.drawButton(gl, refreshButton, highlight, mouseHover, false);
		
		gl.glColor3f(1, 1, 1);
		MenuMan.drawIcon(gl, refreshButton.x() + refreshButton.width() - 32, refreshButton.y() + (refreshButton.height() - 24) / 2, 24, 24, GFX.tex("m_reload").tex[0]);
		
		final int txOffset = 16, tyOffset = buttonHeight / 2 + kirsty48.getFont().getSize() / 5, txBorder = 40;
		for (int i = scroll, y = 0; i < scrollingList.size() && y < maxButtonsV-flash; i ++, y ++) {
			final Selectable<ControllerID> cs = scrollingList.get(i);
			MenuMan.drawButton(gl, cs == highlight, mouseHover, selected == cs.thing, xOffset, yOffset + y * buttonHeight, buttonWidth, buttonHeight);
			MenuMan.drawCheckmark(gl, xOffset + buttonWidth - 32, yOffset + (y+0.5f) * buttonHeight - 12, 24, selected == cs.thing);
		}
		
		gl.glPushMatrix();
			gl.glTranslatef(txOffset, tyOffset, 0);
			// Flipping y makes text coordinates run opposite to the button coordinates, which is
			// why every y passed to draw3D below is negated.
			gl.glScalef(1, -1, 0);
			kirsty48.setColor(1, 1, 1, 1);
			kirsty48.begin3DRendering();
			kirsty48.draw3D(text("InputsFilter1", "Filter"), filterButton.x(), -filterButton.y(), 0, 0.5f);
			if (useFilter) {
				kirsty48.draw3D(text("InputsFilter2", "(Only Game"), filterButton.x(), -filterButton.y() - buttonHeight / 2 - 4, 0, 0.5f);
				kirsty48.draw3D(text("InputsFilter3", "Controllers)"), filterButton.x(), -filterButton.y() - buttonHeight - 4, 0, 0.5f);
			} else {
				kirsty48.draw3D(text("InputsFilter4", "(All Devices)"), filterButton.x(), -filterButton.y() - (buttonHeight*3) / 4 - 4, 0, 0.5f);
			}
			
			kirsty48.draw3D(text("Refresh", null), refreshButton.x(), -refreshButton.y(), 0, 0.5f);
			for (int i = scroll, row = 0; i < scrollingList.size() && row < maxButtonsV-flash; i ++, row ++) {
				final ControllerID cont = scrollingList.get(i).thing;
				final String controllerName = cont == null ? "<No Controller>" : cont.name;
				
				kirsty48.draw3D(MenuMan.fitWidth(kirsty48, controllerName, buttonWidth - txOffset - txBorder, 0.5), xOffset, -yOffset - buttonHeight * row, 0, 0.5f);
			}
			kirsty48.end3DRendering();
		gl.glPopMatrix();
		final int r = 80, cx = 608 - r, cy = 360 - yOffset - r + (int)(buttonHeight*0.333f);
		menuMan.drawController(gl, cx, cy, r, -1, false);
	}

	@Override
	public void putSelectables(final ArrayList<Selectable<?>> buf) {
		super.putSelectables(buf);
		buf.add(filterButton);
		buf.add(refreshButton);
	}

	@Override
	public void destroy() {
		// Leaving the screen by any route persists the control settings, including a controller
		// chosen here.
		IOH.controls.save();
	}

}
