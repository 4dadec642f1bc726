/*
 * Lists the controller presets found on disk, with a "Default (Keyboard/Mouse)" entry first, in a
 * scrolling column next to Refresh and Cancel buttons. rebuildPresetList scans the controllers
 * directory, sorts the entries, rebuilds the scrolling list and restores the highlight; the
 * constructor creates both buttons before the first rebuild, because the rebuild may highlight
 * Cancel. Picking an entry loads that preset through IOH and opens a MappingScreen; Cancel and
 * escape also return to a MappingScreen. Refresh rescans the directory and sets flash, which
 * render uses to redraw the list row by row as stepWithoutConfiguration counts it down.
 */
package menu;

import com.jogamp.opengl.GL2;

import io.IOH;
import io.controllers.ControllerModelInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import util.Calc;
import util.NativeLibraryUtil;

public class ControlPresetSelectScreen extends ScrollingMenuScreen<ControllerModelInfo, Configurable> {
    // lists
    //  - '(default)'
    //  - 'profile name'
    //  - 'profile name'
    // Enter: select and show MappingScreen
    // Escape: back

    private final ArrayList<ControllerModelInfo> controlPresets;
    /**
     * Always kept at index 0 with a null thing; its label is the default-preset text, and
     * selecting it passes null to IOH.loadPreset.
     */
    private Selectable<ControllerModelInfo> defaultPresetItem;
    private Selectable<Object> refreshButton, cancelButton;
    /**
     * Hides list rows after a refresh: render draws at most maxButtonsV - flash rows, so a value
     * of maxButtonsV + 1 shows nothing at first and then one more row each step as flash drops.
     */
    private byte flash = 0;

    public ControlPresetSelectScreen(final MenuMan menuMan) {
        super(menuMan, 336, 48);

        defaultPresetItem = presetItem(0, null);
        scrollingList.add(defaultPresetItem);

        int W = 176;
        refreshButton = new Selectable<Object>(null, 640 - W - 32, yOffset, W, buttonHeight) {
            @Override
            public Selectable<?> left() {
                // Moving left from Refresh lands on the top visible row of the list.
                return scrollingList.get(scroll);
            }

            @Override
            public Selectable<?> down() {
                return cancelButton;
            }

            @Override
            public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
                if (!isStillHighlighted) return false;
                MenuMan.playConfirm();
                rebuildPresetList();
                flash = (byte) (maxButtonsV + 1);
                return true;
            }

            @Override
            public void highlight() {
                highlight = this;
            }
        };
        cancelButton = new Selectable<Object>(null, 640 - W - 32, 328 - buttonHeight, W, buttonHeight) {
            @Override
            public Selectable<?> left() {
                // Moving left from Cancel lands on the bottom visible row, clamped to the last
                // entry when the list is shorter than the view.
                int y = scroll+maxButtonsV-1;
                if (y >= scrollingList.size()) y = scrollingList.size() - 1;
                return scrollingList.get(y);
            }

            @Override
            public Selectable<?> up() {
                return refreshButton;
            }

            @Override
            public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
                if (!isStillHighlighted) return false;
                escape(mouse);
                return true;
            }

            @Override
            public void highlight() {
                highlight = this;
            }
        };

        controlPresets = new ArrayList<>();
        rebuildPresetList();
    }


    /**
     * Each item captures its list index; up and down go to its neighbours by index, and y is
     * recomputed from the current scroll so rows move when the list scrolls.
     */
    private Selectable<ControllerModelInfo> presetItem(final int index, ControllerModelInfo c) {
        return new Selectable<ControllerModelInfo>(c, xOffset, -1, buttonWidth, buttonHeight) {

            @Override
            public Selectable<ControllerModelInfo> up() {
                return element(index-1);
            }

            @Override
            public Selectable<ControllerModelInfo> down() {
                return element(index+1);
            }

            @Override
            public Selectable<?> right() {
                // Only the top visible row (index <= scroll) links right to Refresh; other rows
                // have no right neighbour.
                if (index < scroll + 1) {
                    return refreshButton;
                }
                return null;
            }

            @Override
            public int y() {
                return yOffset + buttonHeight * (index-scroll);
            }

            @Override
            public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
                if (!isStillHighlighted) return false;
                MenuMan.playConfirm();
                IOH.loadPreset(thing);
                menuMan.showMenu(new MappingScreen(menuMan), mouse);
                return true;
            }

            @Override
            public void highlight() {
                highlight = this;
                // Highlighting an item also scrolls the view so it stays visible, which keeps
                // keyboard navigation on screen.
                scrollTo(index);
            }
        };
    }

    private void rebuildPresetList() {
        controlPresets.clear();
        String baseName = NativeLibraryUtil.getOSBaseName();
        // The scan is skipped when the directory is missing or no OS base name is known, leaving
        // just the default entry.
        if (IOH.CONTROLLERS_DIR.exists() && baseName != null) {
            for (File f : IOH.CONTROLLERS_DIR.listFiles()) {
                if (f.isDirectory()) {
                    ControllerModelInfo info = new ControllerModelInfo(f);
                    // Subdirectories without a preset file are not listed.
                    if (info.presetFile == null) continue;
                    controlPresets.add(info);
                }
            }
        }

        Collections.sort(controlPresets);
        scrollingList.clear();
        scrollingList.add(defaultPresetItem);
        int foundHighlight = 0;
        int i = 1;
        for (ControllerModelInfo c : controlPresets) {
            Selectable<ControllerModelInfo> cs = presetItem(i, c);
            scrollingList.add(cs);
            // Re-highlights the entry whose preset equals the one highlighted before the rebuild,
            // so a refresh keeps the user's place.
            if (highlight != null && Calc.equals(highlight.thing, c)) {
                cs.highlight();
                foundHighlight = i;
            }
            ++i;
        }

        // Only a match among the scanned presets counts; if none is found, for example on the
        // first build or when the default entry was highlighted, the highlight moves to Cancel.
        if (foundHighlight == 0) {
            cancelButton.highlight();
        }

        // Keeps scroll within the rebuilt list, which may now be shorter than before.
        clampScroll();
    }

    protected void escape(boolean mouse) {
        MenuMan.playBack();
        menuMan.showMenu(new MappingScreen(menuMan), mouse);
    }

    @Override
    public void stepWithoutConfiguration() {
        super.stepWithoutConfiguration();
        if (flash > 0) --flash;
    }

    @Override
    public void render(GL2 gl, float interp) {
        super.render(gl, interp);
        MenuMan.drawButton(gl, refreshButton, highlight, mouseHover, false);
        MenuMan.drawButton(gl, cancelButton, highlight, mouseHover, false);
        int txOffset = 16;
        int tyOffset = (buttonHeight / 2) + kirsty48.getFont().getSize() / 5;
        int txBorder = 40;

        int i = scroll, y = 0;
        while (i < scrollingList.size() && y < maxButtonsV - flash) {
            Selectable<ControllerModelInfo> cs = scrollingList.get(i);
            MenuMan.drawButton(gl, cs == highlight, mouseHover, false, xOffset, yOffset + y*buttonHeight, buttonWidth, buttonHeight);
            ++i; ++y;
        }

        gl.glPushMatrix();
        gl.glTranslatef(16, tyOffset, 0);
        gl.glScalef(1, -1,0);
        kirsty48.setColor(1,1,1, 1);
        kirsty48.begin3DRendering();

        // Button labels are drawn at the buttons' own coordinates, shifted by the translate to x +
        // 16 and to the vertical centre of the button.
        kirsty48.draw3D(text("Refresh", null), refreshButton.x(), -refreshButton.y(), 0, 0.5f);
        kirsty48.draw3D(text("Cancel", null), cancelButton.x(), -cancelButton.y(), 0, 0.5f);

        for (i = scroll, y = 0; i < scrollingList.size() && y < maxButtonsV - flash; ++i, ++y) {
            ControllerModelInfo info = scrollingList.get(i).thing;
            String skinName = (info == null)
                    ? text("DefaultPreset", "Default (Keyboard/Mouse)")
                    : info.toString()
                    ;

            // Labels are trimmed to fit the button width minus the text inset and a 40-unit
            // border, at the same 0.5 scale used to draw them.
            kirsty48.draw3D(MenuMan.fitWidth(kirsty48, skinName, buttonWidth-txOffset-txBorder, 0.5), xOffset, -yOffset-(buttonHeight*y), 0, 0.5f);
        }

        kirsty48.end3DRendering();
        gl.glPopMatrix();
    }


    @Override
    public void putSelectables(ArrayList<Selectable<?>> buf) {
        super.putSelectables(buf);
        buf.add(refreshButton);
        buf.add(cancelButton);
    }

    @Override
    public void destroy() {
        // Saves the control settings whenever this screen is destroyed, for example when moving on
        // to a MappingScreen.
        IOH.controls.save();
    }
}
