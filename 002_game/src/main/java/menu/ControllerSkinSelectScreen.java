/*
 * Lists the controller skins found as subfolders of IOH's controllers directory, with an Automatic
 * row at index 0 that clears the override. Highlighting a row applies that skin as the live
 * override so the preview at the right changes at once. Choosing a row records its folder name and
 * returns to the mapping screen, while escape puts back the override that was in effect on entry.
 * The selection is kept as a folder name rather than an object, so it survives the refresh button
 * rebuilding every row.
 */
package menu;

import com.jogamp.opengl.GL2;

import io.IOH;
import io.IOHEvent;
import io.controllers.ControllerModelInfo;

import java.io.File;
import java.util.ArrayList;

import util.Calc;
import util.NativeLibraryUtil;

public class ControllerSkinSelectScreen extends ScrollingMenuScreen<ControllerModelInfo, Configurable> {
	private final ArrayList<ControllerModelInfo> controllerSkins;
	/**
	 * Null means the Automatic row; rebuildSkinList resets it to null when no folder of that name
	 * remains.
	 */
	private String selectedSkinDir;
	
	private String originalSkinDir;
	private Selectable<ControllerModelInfo> defaultSkinItem;
	private Selectable<Object> refreshButton;

	/**
	 * Same reveal countdown as the device screen: set to maxButtonsV + 1 on refresh, it hides
	 * every row and lets one row reappear per step.
	 */
	private byte flash = 0;
	
	public ControllerSkinSelectScreen(MenuMan menuMan) {
		super(menuMan, 336, 48);
		originalSkinDir = IOH.controls.controllerSkinOverride;
		
		defaultSkinItem = skinItem(0, null);
		scrollingList.add(defaultSkinItem);
		selectedSkinDir = originalSkinDir;
		controllerSkins = new ArrayList<ControllerModelInfo>();
		
		rebuildSkinList();
		
		final int W = 176;
		refreshButton = new Selectable<Object>(null, 432, yOffset, W, buttonHeight) {
			@Override
			public Selectable<?> left() {
				return scrollingList.get(scroll);
			}
			@Override
			public boolean primaryRelease(final boolean mouse, final boolean isStillHighlighted) {
				if (!isStillHighlighted) return false;
				
				MenuMan.playConfirm();
				
				rebuildSkinList();
				flash = (byte)(maxButtonsV + 1);
				return true;
			}
			@Override
			public void highlight() {
				ControllerSkinSelectScreen.this.highlight = this;
			}
		};
	}

	private Selectable<ControllerModelInfo> skinItem(final int index, final ControllerModelInfo c) {
		return new Selectable<ControllerModelInfo>(c, xOffset, -1, buttonWidth, buttonHeight) {
			@Override
			public Selectable<ControllerModelInfo> up() {
				return element(index - 1);
			}
			@Override
			public Selectable<ControllerModelInfo> down() {
				return element(index + 1);
			}
			@Override
			public Selectable<?> right() {
				// Only the top visible row leads right, since the refresh button is one row tall.
				if (index < scroll + 1) return refreshButton;
				return null;
			}
			
			@Override
			public int y() {
				return yOffset + buttonHeight * (index - scroll);
			}
			@Override
			public boolean primaryRelease(final boolean mouse, final boolean isStillHighlighted) {
				if (!isStillHighlighted) return false;
				MenuMan.playConfirm();
				// The override applied when this row was highlighted stays in effect; this only
				// records which row counts as chosen.
				selectedSkinDir = thing == null ? null : thing.controllerDir.getName();
				menuMan.showMenu(new MappingScreen(menuMan), mouse);
				return true;
			}
			@Override
			public void highlight() {
				ControllerSkinSelectScreen.this.highlight = this;
				// Applying the override on highlight is what drives the live preview; escape
				// restores originalSkinDir.
				IOH.setControllerSkinOverride(thing == null ? null : thing.controllerDir.getName());
				scrollTo(index);
			}
		};
	}
	
	private void rebuildSkinList() {
		controllerSkins.clear();
		final String osBaseName = NativeLibraryUtil.getOSBaseName();
		// Without a known OS base name or the directory itself, no skins are listed and only
		// Automatic remains.
		if (IOH.CONTROLLERS_DIR.exists() && osBaseName != null) {
			for (final File f : IOH.CONTROLLERS_DIR.listFiles()) {
				if (f.isDirectory()) {
					final ControllerModelInfo info = new ControllerModelInfo(f);
					// Folders without a skin file are skipped, so every listed entry has one.
					if (info.skinFile != null) controllerSkins.add(info);
				}
			}
		}
		
		scrollingList.clear();
		scrollingList.add(defaultSkinItem);
		// Zero means not found here, because index 0 is always the Automatic row.
		int foundHighlight = 0;
		int foundSelection = 0;
		int i = 1;
		for (final ControllerModelInfo c : controllerSkins) {
			final Selectable<ControllerModelInfo> cs = skinItem(i, c);
			scrollingList.add(cs);
			if (Calc.equals(c.controllerDir.getName(), selectedSkinDir)) {
				foundSelection = i;
			}
			if (highlight != null && Calc.equals(highlight.thing, c)) {
				cs.highlight();
				foundHighlight = i;
			}
			i ++;
		}
		// A selected folder that has disappeared falls back to Automatic.
		if (foundSelection == 0) selectedSkinDir = null;
		if (foundHighlight == 0) {
			// A highlighted refresh button (thing null) keeps the highlight and the list only
			// scrolls to the selection; otherwise the highlight moves to the selected row or to
			// Automatic.
			if (highlight != null && (highlight.thing == null || !(highlight.thing instanceof ControllerModelInfo))) {
				if (foundSelection != 0) scrollTo(foundSelection);
			} else if (foundSelection == 0) {
				defaultSkinItem.highlight();
			} else {
				scrollingList.get(foundSelection).highlight();
			}
		}
		clampScroll();
	}
	
	@Override
	public void handleConfiguration(final IOHEvent e, final Configurable configuring) {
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

	@Override
	protected void escape(final boolean mouse) {
		MenuMan.playBack();
		IOH.setControllerSkinOverride(originalSkinDir);
		menuMan.showMenu(new MappingScreen(menuMan), mouse);
	}
	
	@Override
	public void stepWithoutConfiguration() {
		super.stepWithoutConfiguration();
		if (flash > 0) flash --;
	}
	
	@Override
	public void render(final GL2 gl, final float interp) {
		super.render(gl, interp);
		
		MenuMan.drawButton(gl, refreshButton, highlight, mouseHover, false);
		
		final int txOffset = 16, tyOffset = buttonHeight / 2 + kirsty48.getFont().getSize() / 5, txBorder = 40;
		for (int i = scroll, y = 0; i < scrollingList.size() && y < maxButtonsV-flash; i ++, y ++) {
			final Selectable<ControllerModelInfo> cs = scrollingList.get(i);
			// The Automatic row counts as selected exactly when selectedSkinDir is null, since
			// both sides of the comparison are then null.
			final boolean isSelected = Calc.equals(selectedSkinDir, (cs.thing == null ? null : cs.thing.controllerDir.getName()));
			MenuMan.drawButton(gl, cs == highlight, mouseHover, isSelected, xOffset, yOffset + y * buttonHeight, buttonWidth, buttonHeight);
			MenuMan.drawCheckmark(gl, xOffset + buttonWidth - 32, yOffset + (y+0.5f) * buttonHeight - 12, 24, isSelected);
		}
		
		gl.glPushMatrix();
			gl.glTranslatef(txOffset, tyOffset, 0);
			gl.glScalef(1, -1, 0);
			kirsty48.setColor(1, 1, 1, 1);
			kirsty48.begin3DRendering();
			
			kirsty48.draw3D(text("Refresh", null), refreshButton.x(), -refreshButton.y(), 0, 0.5f);
			for (int i = scroll, row = 0; i < scrollingList.size() && row < maxButtonsV-flash; i ++, row ++) {
				final ControllerModelInfo info = scrollingList.get(i).thing;
				final String skinName = info == null ? text("AutomaticSkin", "Automatic") : info.toString();
				
				kirsty48.draw3D(MenuMan.fitWidth(kirsty48, skinName, buttonWidth - txOffset - txBorder, 0.5), xOffset, -yOffset - buttonHeight * row, 0, 0.5f);
			}
			kirsty48.end3DRendering();
		gl.glPopMatrix();
		
		final int r = 80, cx = 600 - r, cy = 312 - r;
		menuMan.drawController(gl, cx, cy, r, -1, true);
	}

	@Override
	public void putSelectables(final ArrayList<Selectable<?>> buf) {
		super.putSelectables(buf);
		buf.add(refreshButton);
	}

	@Override
	public void destroy() {
		// Leaving the screen by any route persists the control settings with whatever override is
		// active.
		IOH.controls.save();
	}
	
}
