/*
 * Builds a screen for editing every Mapping field that ControlMap declares publicly, with values
 * read from and written straight into IOH.controls. Each mapping gets a label row above one to
 * three clickable cells, plus a column of side buttons and a tall Go Back strip. Anonymous
 * Selectable subclasses link rows, cells and side buttons through their up/down/left/right
 * methods, using the shared scroll position and the static preferredColumn. Toggles, cycles, mouse
 * binding and slider dragging apply at once. Other bindings call configure(thing), then
 * handleConfiguration and stepConfiguration write the captured input until configure(null) ends
 * the mode.
 */
package menu;

import com.jogamp.opengl.GL2;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import io.IOH;
import io.IOHEvent;
import io.controlMap.AxisMapping;
import io.controlMap.BooleanMapping;
import io.controlMap.ButtonMapping;
import io.controlMap.ControlMap;
import io.controlMap.DoubleMapping;
import io.controlMap.EnumMapping;
import io.controlMap.Mapping;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;

import util.Calc;
import util.Pair;

public class MappingScreen extends ScrollingMenuScreen<Mapping, MappingScreen.Func> {
    /**
     * Static, so the remembered column is kept across rows and across new instances of the screen.
     * Vertical moves clamp it to the width of the target row. For example, column 2 of a
     * three-cell button row lands on cell 0 of a one-cell row through min(2, 0).
     */
    private static int preferredColumn = 0;
    /**
     * Kept parallel to scrollingList: entry i holds the cells of mapping i. Navigation and
     * rendering both index one list with the index of the other, so the two must stay the same
     * length and order.
     */
    private ArrayList<ArrayList<Selectable<Func>>> subControls;
    private Selectable<Object> controllerButton;
    private Selectable<Object> rumbleButton;
    private Selectable<Object> skinButton;
    private Selectable<Object> presetButton;
    private Selectable<Object> okButton;
    /**
     * Holds the slider value saved when keyboard editing starts, so that a cancel in
     * handleConfiguration can put it back.
     */
    private double doubleMappingCancelValue = -1;
    /**
     * Holds a snapshot of every axis value, taken when an axis cell is released. stepConfiguration
     * compares live values against it, so it must be filled before controller-axis configuring
     * starts.
     */
    private float[] axisMappingCmpValues = null;
    
    public MappingScreen(MenuMan menuMan) {
        super(menuMan, 64, 0, 320, 72);
        // The base class is told not to treat secondary controller buttons as escape on this
        // screen.
        this.useSecondaryControllerButtonsAsEscape = false;
        subControls = new ArrayList<ArrayList<Selectable<Func>>>();
        int index = 0;
        // Each public field whose type is a Mapping becomes one row. Class.getFields does not
        // specify an order, so the row order is whatever the runtime returns. index counts only
        // the mapping fields.
        for (Field f :ControlMap.class.getFields()) {
            if (Mapping.class.isAssignableFrom(f.getType())) {
                try {
                    Mapping m = (Mapping)f.get(IOH.controls);
                    scrollingList.add(mappingItem(index, m));
                    ArrayList<Selectable<Func>> row = new ArrayList<Selectable<Func>>();
                    // The cell count per row depends on the type: three cells for a button (mouse,
                    // controller, keyboard), two for an axis (mouse, controller), and one plain
                    // cell with icon -1 for anything else. The cell's column number becomes its
                    // Func.func.
                    if (m instanceof ButtonMapping) {
                        row.add(mappingSubItem(0, index, 3, m, GFX.tex("m_mouse").tex[0]));
                        row.add(mappingSubItem(1, index, 3, m, GFX.tex("m_controller").tex[0]));
                        row.add(mappingSubItem(2, index, 3, m, GFX.tex("m_keyboard").tex[0]));
                    } else if (m instanceof AxisMapping) {
                        row.add(mappingSubItem(0, index, 2, m, GFX.tex("m_mouse").tex[0]));
                        row.add(mappingSubItem(1, index, 2, m, GFX.tex("m_controller").tex[0]));
                    } else {
                        row.add(mappingSubItem(0, index, 1, m, -1));
                    }
                    subControls.add(row);
                    index++;
                } catch (Exception e) {
                    // A reflective read failure aborts construction of the screen instead of
                    // leaving the rows and subControls out of step.
                    throw new RuntimeException(e);
                }
            }
        }
        // Restores the last highlighted row and column. getPreferredY must be a valid index into
        // subControls here.
        ArrayList<Selectable<Func>> r = subControls.get(getPreferredY());
        scrollTo(getPreferredY());
        highlight = r.get(Math.min(r.size() - 1, preferredColumn));
        // The side buttons share one column starting at x 416, with width W.
        final int W = 192;
        controllerButton = new Selectable<Object>(null, 288 + 64 + 64, 0, W, buttonHeight) {
            public Selectable<?> left() {
                // Moving left goes to the rightmost cell of the top visible row, which lines up
                // with this button.
                ArrayList<Selectable<Func>> r = subControls.get(scroll);
                return r.get(r.size() - 1);
            }
            public Selectable<?> down() {
                return presetButton;
            }
            public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
                if (!isStillHighlighted) return false;
                MenuMan.playConfirm();
                menuMan.showMenu(new ControllerSelectScreen(menuMan), mouse);
                return true;
            }
            @Override public void highlight() {
                highlight = this;
            }
        };
        // Half-height button placed one pixel below controllerButton.
        presetButton = new Selectable<Object>(null, 288 + 64 + 64, buttonHeight + 1, W, buttonHeight / 2 - 1) {
            public Selectable<?> left() {
                // Aims at the second visible row, clamped to the last row when the list is short.
                ArrayList<Selectable<Func>> r = subControls.get(Math.min(subControls.size() - 1, scroll + 1));
                return r.get(r.size() - 1);
            }
            public Selectable<?> up() {
                return controllerButton;
            }
            public Selectable<?> down() {
                return skinButton;
            }
            public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
                if (!isStillHighlighted) return false;
                MenuMan.playConfirm();
                menuMan.showMenu(new ControlPresetSelectScreen(menuMan), mouse);
                return true;
            }
            @Override public void highlight() {
                highlight = this;
            }
        };
        skinButton = new Selectable<Object>(null, 288 + 64 + 64, buttonHeight * 3 / 2 + 1, W, buttonHeight / 2 - 1) {
            public Selectable<?> left() {
                ArrayList<Selectable<Func>> r = subControls.get(Math.min(subControls.size() - 1, scroll + 1));
                return r.get(r.size() - 1);
            }
            public Selectable<?> up() {
                return presetButton;
            }
            public Selectable<?> down() {
                // Skips the missing rumble button, so down always reaches okButton.
                return rumbleButton != null ? rumbleButton : okButton;
            }
            public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
                if (!isStillHighlighted) return false;
                MenuMan.playConfirm();
                menuMan.showMenu(new ControllerSkinSelectScreen(menuMan), mouse);
                return true;
            }
            @Override public void highlight() {
                highlight = this;
            }
        };
        // The rumble button exists only when IOH reports at least one rumbler, so it is otherwise
        // left null. Its neighbours, the renderer and putSelectables each check for that null.
        if (IOH.getNumRumblers() > 0) {
            rumbleButton = new Selectable<Object>(null, 288 + 64 + 64, buttonHeight * 2 + 1, W, buttonHeight / 2 - 1) {
                public Selectable<?> left() {
                    ArrayList<Selectable<Func>> r = subControls.get(Math.min(subControls.size() - 1, scroll + 2));
                    return r.get(r.size() - 1);
                }
                public Selectable<?> up() {
                    return skinButton;
                }
                public Selectable<?> down() {
                    return okButton;
                }
                public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
                    if (!isStillHighlighted) return false;
                    MenuMan.playConfirm();
                    menuMan.showMenu(new RumblerSelectScreen(menuMan), mouse);
                    return true;
                }
                @Override public void highlight() {
                    highlight = this;
                }
            };
        }
        int yy = 196;
        // A tall strip at x 576 that runs from y 196 down to 328, giving a height of 132.
        okButton = new Selectable<Object>(null, 640 - 64, yy, 32, 328 - yy) {
            public Selectable<?> left() {
                // Passes the preferred row to Calc.limit with bounds scroll+maxButtonsV-3 and
                // scroll+maxButtonsV. A negative result becomes row 0, and a row past the list
                // returns null, which means no move.
                int y = Calc.limit(getPreferredY(), scroll + maxButtonsV - 3, scroll + maxButtonsV);
                if (y < 0) y = 0;
                if (y >= subControls.size()) return null;
                ArrayList<Selectable<Func>> r = subControls.get(y);
                return r.get(r.size() - 1);
            }
            public Selectable<?> up() {
                return rumbleButton != null ? rumbleButton : skinButton;
            }
            public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
                if (!isStillHighlighted) return false;
                escape(mouse);
                return true;
            }
            @Override public void highlight() {
                highlight = this;
            }
        };
    }
    /**
     * Creates the label half of a row. It ignores primary release; highlighting it scrolls so the
     * row is visible. The -1 passed as y is never used, because y() is overridden.
     */
    private Selectable<Mapping> mappingItem(final int index, final Mapping m) {
        return new Selectable<Mapping>(m, xOffset, -1, buttonWidth, buttonHeight / 2) {
            public Selectable<Func> up() {
                // The first row has nothing above it. Otherwise the move lands on the previous
                // row's cell in the remembered column.
                if (index == 0) return null;
                ArrayList<Selectable<Func>> r = subControls.get(index - 1);
                return r.get(Math.min(preferredColumn, r.size() - 1));
            }
            public Selectable<Func> down() {
                // Moving down from a label enters its own row's cells, not the next row.
                ArrayList<Selectable<Func>> r = subControls.get(index);
                return r.get(Math.min(preferredColumn, r.size() - 1));
            }
            public Selectable<?> right() {
                // Picks the side button beside this visible row: the first three visible rows map
                // to controller, preset and rumble, and every other row maps to okButton.
                if (index == scroll) return controllerButton;
                if (index == scroll + 1) return presetButton;
                if (index == scroll + 2) return rumbleButton;
                return okButton;
            }
            public int y() {
                // The position is computed from the live scroll, so scrolling moves the item
                // without rebuilding it.
                return yOffset + buttonHeight * (index - scroll);
            }
            public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
                return false;
            }
            @Override public void highlight() {
                highlight = this;
                scrollTo(index);
            }
        };
    }
    /**
     * Creates one cell: x is the column and Func.func, y is the row index, and W is the number of
     * cells in the row. With W = 3, cell 2 starts at xOffset + 2*buttonWidth/3 and is
     * buttonWidth/3 wide.
     */
    private Selectable<Func> mappingSubItem(final int x, final int y, final int W, final Mapping m, final int textureIcon) {
        return new Selectable<Func>(new Func(m, textureIcon, x), xOffset + buttonWidth * x / W, -1, buttonWidth / W, buttonHeight / 2) {
            // An erase happens only when a secondary press and release both hit this cell with no
            // primary press in between. primaryPress and primaryRelease clear the flag.
            boolean secondaryPressed = false;
            public Selectable<Func> up() {
                if (y == 0) return null;
                ArrayList<Selectable<Func>> r = subControls.get(y - 1);
                return r.get(Math.min(preferredColumn, r.size() - 1));
            }
            public Selectable<Func> down() {
                // The last row has nothing below it.
                if (y == scrollingList.size() - 1) return null;
                ArrayList<Selectable<Func>> r = subControls.get(y + 1);
                return r.get(Math.min(preferredColumn, r.size() - 1));
            }
            public Selectable<?> left() {
                if (x == 0) return null;
                return subControls.get(y).get(x - 1);
            }
            public Selectable<?> right() {
                // The rightmost cell jumps out to the side column. Row scroll goes to
                // controllerButton, row scroll+1 goes to skinButton, and any other row goes to
                // okButton.
                if (x == W - 1) {
                    if (y == scroll) return controllerButton;
                    if (y == scroll + 1) return skinButton;
                    return okButton;
                }
                // Stepping right records the new column, so later vertical moves keep it.
                preferredColumn = x + 1;
                return subControls.get(y).get(x + 1);
            }
            public int y() {
                // Cells sit in the lower half of the row; the label occupies the upper half.
                return yOffset + buttonHeight * (y - scroll) + buttonHeight / 2;
            }
            @Override public void secondaryPress(boolean mouse) {
                secondaryPressed = true;
            }
            @Override public boolean secondaryRelease(boolean mouse, boolean isStillHighlighted) {
                if (isStillHighlighted && secondaryPressed) {
                    secondaryPressed = false;
                    // Setting a field to -1 marks it unbound, which is the same test
                    // Func.isDefined uses. The method returns true only when something was
                    // actually erased, so an erase on an unbound cell does nothing and plays no
                    // sound.
                    if (m instanceof ButtonMapping) {
                        ButtonMapping bm = (ButtonMapping)m;
                        if (thing.func == 0) {
                            if (bm.mouseButton != -1) {
                                MenuMan.playErase();
                                bm.mouseButton = -1;
                                return true;
                            }
                        } else if (thing.func == 1) {
                            if (bm.componentIndex != -1) {
                                MenuMan.playErase();
                                bm.componentIndex = -1;
                                // A controller button binding also carries a POV direction, and it
                                // is cleared together with the component.
                                bm.povDirection = -1;
                                return true;
                            }
                        } else {
                            if (bm.keyCode != -1) {
                                MenuMan.playErase();
                                bm.keyCode = -1;
                                return true;
                            }
                        }
                    } else if (m instanceof AxisMapping) {
                        AxisMapping am = (AxisMapping)m;
                        if (thing.func == 0) {
                            if (am.mouseAxis != -1) {
                                MenuMan.playErase();
                                am.mouseAxis = -1;
                                return true;
                            }
                        } else {
                            if (am.componentIndex != -1) {
                                MenuMan.playErase();
                                am.componentIndex = -1;
                                return true;
                            }
                        }
                    }
                    return false;
                }
                return false;
            }
            @Override public void primaryPress(boolean mouse) {
                secondaryPressed = false;
            }
            public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
                secondaryPressed = false;
                // A mouse release on a slider only confirms, because primaryDrag has already
                // written the value. This check runs before the highlight test, so releasing
                // outside the cell still confirms.
                if (m instanceof DoubleMapping && mouse) {
                    MenuMan.playConfirm();
                    return true;
                }
                if (!isStillHighlighted) return false;
                // Edits that finish at once play the confirm sound. Cells that start a wait for
                // input play the traverse sound instead.
                if (m instanceof BooleanMapping || m instanceof EnumMapping || (m instanceof ButtonMapping && thing.func == 0) || (m instanceof AxisMapping && thing.func == 0)) {
                    MenuMan.playConfirm();
                } else {
                    MenuMan.playTraverse();
                }
                if (m instanceof BooleanMapping) {
                    BooleanMapping mapping = (BooleanMapping)m;
                    mapping.value = !mapping.value;
                    return true;
                }
                if (m instanceof EnumMapping) {
                    ((EnumMapping)m).cycle();
                    return true;
                }
                // This path is reached only by keyboard or controller. It saves the current value
                // for cancel, then enters configuring, where left and right step the value.
                if (m instanceof DoubleMapping) {
                    assert !mouse;
                    doubleMappingCancelValue = ((DoubleMapping)m).value;
                    configure(thing);
                    return true;
                }
                if (m instanceof ButtonMapping) {
                    // The mouse column cycles through buttons in place and never waits for input.
                    if (thing.func == 0) {
                        ((ButtonMapping)m).nextMouseButton();
                    } else {
                        configure(thing);
                    }
                    return true;
                }
                if (m instanceof AxisMapping) {
                    // The snapshot is taken for both axis columns, but only the controller column,
                    // func 1, reads it in stepConfiguration.
                    axisMappingCmpValues = new float[IOH.getNumAxes()];
                    for (int index = 0; index < IOH.getNumAxes(); ++index) {
                        axisMappingCmpValues[index] = IOH.getAxisValue(index, false);
                    }
                    if (thing.func == 0) {
                        ((AxisMapping)m).nextMouseAxis();
                    } else {
                        configure(thing);
                    }
                    return true;
                }
                return false;
            }
            @Override public void primaryDrag() {
                // Maps the mouse x across the cell's width into the range min to max, clamped at
                // both ends. For example, with the cell at x 100, width 200, the mouse at 150, min
                // 0 and max 2, the fraction is 0.25 and the value is 0.5.
                if (m instanceof DoubleMapping) {
                    DoubleMapping dm = (DoubleMapping)m;
                    Point p = menuMan.windowToMenuSpace(IOH.mouseX(), IOH.mouseY());
                    double nVal = Math.max(0, Math.min(1, (p.x - x()) / (double)width())) * (dm.max - dm.min) + dm.min;
                    double oVal = dm.value;
                    // The slider sound plays only when the value crosses a whole percent. Going
                    // from 0.503 to 0.507 rounds from 50 to 51, so the sound plays.
                    if ((int)Math.round(nVal * 100) != (int)Math.round(oVal * 100)) {
                        MenuMan.playSlider(nVal);
                    }
                    ((DoubleMapping)m).value = nVal;
                }
            }
            @Override public boolean isPrimaryDraggable() {
                return m instanceof DoubleMapping;
            }
            @Override public void highlight() {
                // The column is remembered unless this is the last cell of a row narrower than
                // three. In an axis row, highlighting column 1 keeps the old column; in a button
                // row, column 2 is stored; in a one-cell row, nothing changes.
                if (x == 2 || x < W - 1) preferredColumn = x;
                highlight = this;
                // Records the row as preferred and scrolls it into view.
                setPreferredY(y);
                scrollTo(y);
            }
        };
    }
        
    /**
     * Ties a mapping to a cell's icon texture and to its column index, func: 0 for mouse, 1 for
     * controller and 2 for keyboard on button rows.
     */
    static class Func implements Configurable {
        Mapping mapping;
        int textureIcon;
        int func;
        public Func(Mapping m, int textureIcon, int func) {
            this.mapping = m;
            this.textureIcon = textureIcon;
            this.func = func;
        }
        /**
         * A value of -1 means unbound for the chosen column. Mappings that are neither buttons nor
         * axes always count as defined.
         */
        public boolean isDefined() {
            if (mapping instanceof ButtonMapping) {
                if (func == 0) return ((ButtonMapping)mapping).mouseButton != -1 ? true : false;
                if (func == 1) return ((ButtonMapping)mapping).componentIndex != -1 ? true : false;
                return ((ButtonMapping)mapping).keyCode != -1 ? true : false;
            }
            if (mapping instanceof AxisMapping) {
                if (func == 0) return ((AxisMapping)mapping).mouseAxis != -1 ? true : false;
                return ((AxisMapping)mapping).componentIndex != -1 ? true : false;
            }
            return true;
        }
    }
    /**
     * Acts only while a controller axis is being bound. Every other mode is driven by events in
     * handleConfiguration.
     */
    @Override public void stepConfiguration(Func configuring) {
        if (configuring.func == 1 && configuring.mapping instanceof AxisMapping) {
            AxisMapping am = (AxisMapping)configuring.mapping;
            // Bind an axis that has moved noticeably since configuration started
            for (int index = 0; index < IOH.getNumAxes(); ++index) {
                // The threshold is the larger of 0.67 and the axis dead zone; with a dead zone of
                // 0.8, the axis must move more than 0.8. The loop does not break, so if several
                // axes qualify, the highest index is the one bound.
                if (Math.abs(IOH.getAxisValue(index, false) - axisMappingCmpValues[index]) > Math.max(0.67f, IOH.getAxisDeadZone(index))) {
                    am.componentIndex = index;
                    configure(null);
                }
            }
            return;
        }
    }
    /**
     * Draws in layers: base list, side buttons, decorations, row cells and icons, text, controller
     * preview, and last any overlay, so that the overlay covers everything else.
     */
    @Override public void render(GL2 gl, float interp) {
        super.render(gl, interp);
        MenuMan.drawButton(gl, controllerButton, highlight, mouseHover, false);
        MenuMan.drawButton(gl, skinButton, highlight, mouseHover, false);
        MenuMan.drawButton(gl, presetButton, highlight, mouseHover, false);
        if (rumbleButton != null) MenuMan.drawButton(gl, rumbleButton, highlight, mouseHover, false);
        MenuMan.drawButton(gl, okButton, highlight, mouseHover, false);
        // A dark skin, or no skin, gets additive white; a light one gets subtractive grey. Skin
        // (0.2, 0.3, 0.4) sums to 0.9, so it uses additive blending.
        if (menuMan.skin == null || menuMan.skin[0] + menuMan.skin[1] + menuMan.skin[2] < 1.5) {
            BlendMode.ADD.set();
            gl.glColor3f(1, 1, 1);
        } else {
            BlendMode.SUBTRACT.set();
            gl.glColor3f(0.5f, 0.5f, 0.5f);
        }
        // The sprite scale pulses between 0.40 and 0.50 and repeats every 60 steps of sixtystage,
        // because sin(stage*π/30) has a period of 60.
        float s = 0.45f + (float)(0.05 * Math.sin(menuMan.sixtystage * Math.PI / 30));
        GFX.drawTexture(GFX.spr("geom"), 8, controllerButton.x() - 10, controllerButton.y() + controllerButton.height() / 2, 0, 8, s, s, 0);
        BlendMode.NORMAL.set();
        gl.glPushMatrix();
        // The Go Back icon is rotated 90 degrees so it runs along the vertical strip.
        gl.glTranslated(okButton.x() + (okButton.width() - 24) / 2 + 24, 0, 0);
        gl.glRotated(90, 0, 0, 1);
        gl.glColor3f(1, 1, 1);
        MenuMan.drawIcon(gl, okButton.y() + okButton.height() - 28, 0, 24, 24, GFX.tex("m_goback").tex[0]);
        gl.glPopMatrix();
        int txOffset = 8;
        int i = scroll;
        // Only rows from scroll onward are drawn, and at most maxButtonsV of them; y is the row's
        // slot on screen.
        for (int y = 0; i < scrollingList.size() && y < maxButtonsV; ++i, ++y) {
            Selectable<Mapping> cs = scrollingList.get(i);
            MenuMan.drawButton(gl, false, mouseHover, cs == highlight, xOffset, yOffset + y * buttonHeight, buttonWidth, buttonHeight / 2);
            ArrayList<Selectable<Func>> row = subControls.get(i);
            for (int x = 0; x < row.size(); ++x) {
                int xx = xOffset + buttonWidth * x / row.size();
                int yy = yOffset + (int)((y + 0.5f) * buttonHeight);
                Selectable<Func> cf = row.get(x);
                MenuMan.drawButton(gl, cf == highlight, mouseHover, false, xx + 1, yy, buttonWidth / row.size() - 2, buttonHeight / 2 - 2);
                if (cf.thing.mapping instanceof DoubleMapping) {
                    gl.glColor4f(0, 1, 1, 0.5f);
                    gl.glBegin(GL2.GL_TRIANGLE_STRIP);
                    gl.glVertex2f(xx + 2, yy + 1);
                    gl.glVertex2f(xx + 2, yy + buttonHeight / 2 - 3);
                    DoubleMapping dm = (DoubleMapping)cf.thing.mapping;
                    // The bar width is the value's fraction of its range. Value 0.75 in the range
                    // 0 to 1 with buttonWidth 100 gives 96 × 0.75 = 72 pixels.
                    float w = (buttonWidth - 4) * (float)((dm.value - dm.min) / (dm.max - dm.min));
                    gl.glVertex2f(xx + 2 + w, yy + 1);
                    gl.glVertex2f(xx + 2 + w, yy + buttonHeight / 2 - 3);
                    gl.glEnd();
                    // A thin white handle marks the bar's end while it is being dragged.
                    if (isDragging(cf)) {
                        gl.glBegin(GL2.GL_TRIANGLE_STRIP);
                        gl.glColor4f(1, 1, 1, 1);
                        gl.glVertex2f(xx + 2 + w - 1, yy + 1);
                        gl.glVertex2f(xx + 2 + w - 1, yy + buttonHeight / 2 - 3);
                        gl.glVertex2f(xx + 2 + w + 1, yy + 1);
                        gl.glVertex2f(xx + 2 + w + 1, yy + buttonHeight / 2 - 3);
                        gl.glEnd();
                    }
                }
                if (cf.thing.mapping instanceof BooleanMapping) {
                    MenuMan.drawCheckmark(gl, xx + buttonWidth - 30, yy + buttonHeight / 4 - 10, 20, ((BooleanMapping)cf.thing.mapping).value);
                } else if (cf.thing.mapping instanceof EnumMapping) {
                    EnumMapping<?> e = (EnumMapping<?>)cf.thing.mapping;
                    MenuMan.drawEnumKnobs(gl, xx + buttonWidth - 20, yy + buttonHeight / 4, e.getNumValues(), e.getOrdinal());
                } else if (cf.thing.mapping instanceof DoubleMapping && cf.thing == configuring) {
                    gl.glColor3f(1, 1, 1);
                    gl.glPushMatrix();
                    gl.glTranslatef(xx + 16, yy + buttonHeight / 4, 0);
                    gl.glRotatef(90, 0, 0, 1);
                    MenuMan.drawArrow(gl, 0, 0, 8, 4, 2);
                    gl.glTranslatef(0, -(buttonWidth - 32), 0);
                    gl.glRotatef(180, 0, 0, 1);
                    MenuMan.drawArrow(gl, 0, 0, 8, 4, 2);
                    gl.glPopMatrix();
                }
                // Column 0 shows the mouse input's icon when IOH provides one; otherwise the text
                // pass below prints its name.
                if (x == 0 && (cf.thing.mapping instanceof ButtonMapping || cf.thing.mapping instanceof AxisMapping)) {
                    Pair<Tex,Integer> icon;
                    if (cf.thing.mapping instanceof ButtonMapping) {
                        icon = IOH.getMouseButtonTexture((ButtonMapping)cf.thing.mapping);
                    } else {
                        icon = IOH.getMouseAxisTexture((AxisMapping)cf.thing.mapping);
                    }
                    gl.glColor3f(1, 1, 1);
                    if (icon != null) {
                        MenuMan.drawIcon(gl, xx + 4 + 24 + 16, yy + buttonHeight / 4 - 16, icon.a.width / 2, icon.a.height / 2, icon.a.tex[icon.b]);
                    }
                }
                // Column 1 shows a controller icon only when a component is bound.
                if (x == 1 && (cf.thing.mapping instanceof ButtonMapping || cf.thing.mapping instanceof AxisMapping)) {
                    Pair<Tex,Integer> icon;
                    if (cf.thing.mapping instanceof ButtonMapping) {
                        icon = ((ButtonMapping)cf.thing.mapping).componentIndex == -1 ? null : IOH.getControllerButtonTexture((ButtonMapping)cf.thing.mapping);
                    } else {
                        icon = ((AxisMapping)cf.thing.mapping).componentIndex == -1 ? null : IOH.getControllerAxisTexture((AxisMapping)cf.thing.mapping);
                    }
                    gl.glColor3f(1, 1, 1);
                    if (icon != null) {
                        MenuMan.drawIcon(gl, xx + 4 + 24 + 16, yy + buttonHeight / 4 - 16, icon.a.width / 2, icon.a.height / 2, icon.a.tex[icon.b]);
                    }
                }
                if (cf.thing.textureIcon != -1) {
                    gl.glColor3f(1, 1, 1);
                    MenuMan.drawIcon(gl, xx + 4, yy + buttonHeight / 4 - 12, 24, 24, cf.thing.textureIcon);
                }
            }
        }
        // A baseline offset of one fifth of the font size.
        int tyOffset = kirsty48.getFont().getSize() / 5;
        gl.glPushMatrix();
        gl.glTranslated(okButton.x(), okButton.y(), 0);
        gl.glTranslatef(tyOffset, 9, 0);
        gl.glRotated(90, 0, 0, 1);
        // The y axis is flipped for text, so the text positions below pass negated y values.
        gl.glScalef(1, -1, 0);
        kirsty48.setColor(1, 1, 1, 1);
        kirsty48.begin3DRendering();
        // text appears to take a key and a default string. The coordinates here are 0 because the
        // earlier translate and rotate already place the label on the Go Back strip.
        kirsty48.draw3D(text("Go Back", null), 0, 0, 0, 0.5f);
        kirsty48.end3DRendering();
        gl.glPopMatrix();
        tyOffset = buttonHeight / 4 + kirsty48.getFont().getSize() / 5;
        gl.glPushMatrix();
        gl.glTranslatef(8, tyOffset, 0);
        gl.glScalef(1, -1, 0);
        kirsty48.setColor(1, 1, 1, 1);
        kirsty48.begin3DRendering();
        kirsty48.draw3D(text("ControllerButton", "Controller:"), controllerButton.x(), -controllerButton.y(), 0, 0.5f);
        String str = IOH.controls.currentControllerID.name;
        kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, controllerButton.width() - 16, 0.5), controllerButton.x(), -controllerButton.y() - buttonHeight / 2, 0, 0.5f);
        str = text("SkinName", "Skin: ") + IOH.getHumanReadableControllerSkinName();
        kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, controllerButton.width() - 16, 0.5), skinButton.x(), -skinButton.y(), 0, 0.5f);
        kirsty48.draw3D(text("PresetButton", "Load Preset"), presetButton.x(), -presetButton.y(), 0, 0.5f);
        if (rumbleButton != null) kirsty48.draw3D(text("RumbleButton", "Force Feedback"), rumbleButton.x(), -rumbleButton.y(), 0, 0.5f);
        float sc = 0.33f;
        float smof = 2;
        int labelIndex = scroll;
        // Walks the same visible rows as the cell pass above.
        for (int labelRow = 0; labelIndex < scrollingList.size() && labelRow < maxButtonsV; ++labelIndex, ++labelRow) {
            float yy = -yOffset - buttonHeight * (labelRow + 0.5f);
            Mapping mapping = scrollingList.get(labelIndex).thing;
            kirsty48.draw3D(mapping.name, xOffset, -yOffset - buttonHeight * labelRow, 0, 0.5f);
            if (mapping instanceof ButtonMapping) {
                ButtonMapping bm = (ButtonMapping)mapping;
                // Falls back to a text name when the mouse input is unbound or has no icon, so
                // each cell shows either an icon or text.
                if (bm.mouseButton == -1 || IOH.getMouseButtonTexture(bm) == null) {
                    str = IOH.getMouseButtonName(bm.mouseButton);
                    kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, buttonWidth / 3 - 24 - 8, sc), xOffset + 24, yy + 2, 0, sc);
                }
                if (bm.componentIndex == -1 || IOH.getControllerButtonTexture(bm) == null) {
                    str = IOH.getButtonName(bm);
                    kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, buttonWidth / 3 - 24 - 8, sc), xOffset + 24 + buttonWidth / 3, yy + 2, 0, sc);
                }
                // The keyboard column is always text, and it is empty when no key is bound.
                str = (bm.keyCode == -1) ? "" : KeyEvent.getKeyText(bm.keyCode);
                kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, buttonWidth / 3 - 24 - 8, 0.25), xOffset + 24 + 2 * buttonWidth / 3, yy + 2, 0, sc);
            } else if (mapping instanceof AxisMapping) {
                AxisMapping am = (AxisMapping)mapping;
                if (IOH.getMouseAxisTexture(am) == null) {
                    str = AxisMapping.mouseAxisName(am.mouseAxis);
                    kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, buttonWidth / 2 - 24 - 8, 0.25), xOffset + 24, yy + 2, 0, sc);
                }
                if (IOH.getControllerAxisTexture(am) == null) {
                    str = IOH.getAxisName(am);
                    kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, buttonWidth / 2 - 24 - 8, 0.25), xOffset + 24 + buttonWidth / 2, yy + 2, 0, sc);
                }
            } else {
                str = text("MappingUnknown", "?");
                if (mapping instanceof DoubleMapping) {
                    DoubleMapping dm = (DoubleMapping)mapping;
                    str = text("MappingPercent", "[_1]%", (int)Math.round(dm.value * 100));
                } else if (mapping instanceof BooleanMapping) {
                    BooleanMapping bm = (BooleanMapping)mapping;
                    str = bm.value ? text("MappingTrue", "Yes") : text("MappingFalse", "No");
                } else if (mapping instanceof EnumMapping) {
                    EnumMapping<?> em = (EnumMapping<?>)mapping;
                    str = em.toString();
                }
                // The text is centred on the cell: it is drawn at scale 0.5, so half of its scaled
                // width is the bounds width divided by 4.
                kirsty48.draw3D(str, xOffset + buttonWidth / 2 - (float)kirsty48.getBounds(str).getWidth() / 4, yy, 0, 0.5f);
            }
        }
        kirsty48.end3DRendering();
        gl.glPopMatrix();
        
        // Draws the controller preview with radius 80, centred at (496, 264), which is under the
        // Go Back strip area.
        int r = 80;
        int cx = 640 - 64 - r;
        int cy = 264;
        menuMan.drawController(gl, cx, cy, r, -1, false);
        
        // Sliders are edited inline, so only the other binding modes darken the whole 640×360
        // screen and show a prompt.
        if (configuring != null && !(configuring.mapping instanceof DoubleMapping)) {
            gl.glColor4f(0, 0, 0, 0.75f);
            gl.glBegin(GL2.GL_TRIANGLE_STRIP);
            gl.glVertex2f(0, 0);
            gl.glVertex2f(640, 0);
            gl.glVertex2f(0, 360);
            gl.glVertex2f(640, 360);
            gl.glEnd();
            gl.glPushMatrix();
            gl.glTranslatef(8, tyOffset, 0);
            gl.glScalef(1, -1, 0);
            kirsty48.setColor(1, 1, 1, 1);
            kirsty48.begin3DRendering();
            str = null;
            // Only keyboard and controller columns enter this mode, so the mouse column never
            // needs a prompt.
            if (configuring.mapping instanceof ButtonMapping) {
                if (configuring.func == 2) {
                    str = text("TypeKeyboardKey", "Type a keyboard key for \"[_1]\"", configuring.mapping.name);
                } else if (configuring.func == 1) {
                    if (IOH.controls.currentControllerID.isNull()) {
                        str = text("SelectControllerFirst", "Select a controller first...");
                    } else {
                        str = text("PressControllerButton", "Press a controller button for \"[_1]\"", configuring.mapping.name);
                    }
                }
            }
            if (configuring.mapping instanceof AxisMapping) {
                if (configuring.func == 1) {
                    if (IOH.controls.currentControllerID.isNull()) {
                        str = text("SelectControllerFirst", "Select a controller first...");
                    } else {
                        str = text("MoveControllerAxis", "Move a controller axis for \"[_1]\"", configuring.mapping.name);
                    }
                }
            }
            // When no prompt applies, only the cancel hint is shown.
            if (str != null) {
                kirsty48.draw3D(str, 320 - (float)kirsty48.getBounds(str).getWidth() / 4, -164, 0, 0.5f);
            }
            str = text("PressEscapeCancel", "Press Escape to cancel");
            kirsty48.draw3D(str, 320 - (float)kirsty48.getBounds(str).getWidth() / 4, -328, 0, 0.5f);
            kirsty48.end3DRendering();
            gl.glPopMatrix();
        } else if (highlight.thing instanceof Func &&
          ((((Func)highlight.thing).mapping instanceof ButtonMapping && ((Func)highlight.thing).isDefined())
           || (((Func)highlight.thing).mapping instanceof AxisMapping && ((Func)highlight.thing).isDefined()))) {
            gl.glPushMatrix();
            gl.glScalef(1, -1, 0);
            gl.glRotatef(90, 0, 0, -1);
            kirsty48.setColor(0, 0, 0, 0.75f);
            kirsty48.begin3DRendering();
            str = text("PressToEraseMapping", "(Press Delete or right click to erase)");
            kirsty48.draw3D(str, 4, 32 - tyOffset, 0, 0.5f);
            kirsty48.end3DRendering();
            gl.glPopMatrix();
        }
    }
    /**
     * Receives each input event while configuring is set. Every successful binding or cancel ends
     * with configure(null).
     */
    @Override public void handleConfiguration(IOHEvent e, Func configuring) {
        // Cancel on escape, unless a controller button is being bound; also cancel when binding to a controller while none is selected
        if ((isEscape(e) && !((e.eventType == 4 || e.isPOVEvent()) && configuring.mapping instanceof ButtonMapping && configuring.func == 1)) || 
            (e.eventType == 2 && (configuring != null && configuring.func == 1) && IOH.controls.currentControllerID.isNull())) {
            // Cancelling a slider edit restores the value saved when editing began.
            if (configuring.mapping instanceof DoubleMapping) ((DoubleMapping)configuring.mapping).value = doubleMappingCancelValue;
            MenuMan.playBack();
            configure(null);
        } else if (configuring.mapping instanceof DoubleMapping) {
            // Event type 2 confirms a slider edit. The cancel test above applies to type 2 only
            // when func is 1, and slider cells have func 0, so this branch is reached.
            if (e.eventType == 2) {
                MenuMan.playConfirm();
                configure(null);
            } else if (isEnter(e, true)) {
                MenuMan.playConfirm();
                configure(null);
            } else if ((e.eventType == 0 && e.code == KeyEvent.VK_LEFT) || e.eventType == 10 || (e.eventType == 4 && IOH.controls.moveLeft.matches(e))) {
                confLeft();
            } else if ((e.eventType == 0 && e.code == KeyEvent.VK_RIGHT) || e.eventType == 8 || (e.eventType == 4 && IOH.controls.moveRight.matches(e))) {
                confRight();
            }
        } else if (configuring.mapping instanceof ButtonMapping) {
            ButtonMapping bm = (ButtonMapping)configuring.mapping;
            // For the keyboard column, the first event of type 0 is bound and every other event is
            // ignored.
            if (configuring.func == 2) {
                if (e.eventType == 0) {
                    MenuMan.playConfirm();
                    bm.keyCode = e.code;
                    configure(null);
                }
            } else if (configuring.func == 1) {
                // A type-4 event binds the component with no POV direction.
                if (e.eventType == 4) {
                    MenuMan.playConfirm();
                    bm.componentIndex = e.code;
                    bm.povDirection = -1;
                    configure(null);
                }
                // Event types 8 to 11 bind a POV direction numbered 0 to 3; for example, type 9
                // gives povDirection 1.
                if (e.eventType >= 8 && e.eventType <= 11) {
                    MenuMan.playConfirm();
                    bm.componentIndex = e.code;
                    bm.povDirection = e.eventType - 8;
                    configure(null);
                }
            }
        }
    }
    /**
     * While configuring, axis movement only steps a slider. For other binding modes it is
     * swallowed, so the list does not move under the overlay.
     */
    @Override protected void handleAxisTraversal(final byte dx, final byte dy) {
        if (configuring != null) {
            if (configuring.mapping instanceof DoubleMapping) {
                if (dx < 0) {
                    confLeft();
                } else if (dx > 0) {
                    confRight();
                }
            }
        } else {
            super.handleAxisTraversal(dx, dy);
        }
    }
    /**
     * Steps the value up by 0.05, capped at max. The sound uses the value before the step. For
     * example, 0.98 with max 1 plays the slider sound and becomes 1.0, and the next press plays
     * the invalid sound.
     */
    private void confRight() {
        DoubleMapping dm = (DoubleMapping)configuring.mapping;
        if (dm.value >= dm.max) {
            MenuMan.playInvalid();
        } else {
            MenuMan.playSlider(dm.value);
        }
        dm.value = Math.min(dm.max, dm.value + 0.05);
    }
    /**
     * The mirror of confRight: steps down by 0.05, floored at min, and plays the invalid sound
     * once the value is already at min.
     */
    private void confLeft() {
        DoubleMapping dm = (DoubleMapping)configuring.mapping;
        if (dm.value <= dm.min) {
            MenuMan.playInvalid();
        } else {
            MenuMan.playSlider(dm.value);
        }
        dm.value = Math.max(dm.min, dm.value - 0.05);
    }
    /**
     * Offers only the cells of visible rows, plus the side buttons, so hidden rows cannot be
     * picked with the mouse.
     */
    public void putSelectables(ArrayList<Selectable<?>> buf) {
        super.putSelectables(buf);
        for (int i = scroll; i < Math.min(scrollingList.size(), scroll + maxButtonsV); ++i) {
            buf.addAll(subControls.get(i));
        }
        buf.add(controllerButton);
        buf.add(presetButton);
        buf.add(skinButton);
        if (rumbleButton != null) buf.add(rumbleButton);
        buf.add(okButton);
    }
    /**
     * Writes all edits made on this screen through IOH.controls.save when the screen is destroyed.
     */
    public void destroy() {
        IOH.controls.save();
    }
    /**
     * Both the Go Back strip and escape lead to a fresh OptionsScreen.
     */
    protected void escape(boolean mouse) {
        MenuMan.playBack();
        menuMan.showMenu(new OptionsScreen(menuMan), mouse);
    }
}
